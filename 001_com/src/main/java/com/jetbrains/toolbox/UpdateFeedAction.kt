/*
 * Fieldless singleton request serialized under the name updateFeed, with no payload.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateFeed")
object UpdateFeedAction
    : SerializableBase()
