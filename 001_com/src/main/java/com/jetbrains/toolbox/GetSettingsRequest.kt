/*
 * Defines the getSettings request, whose single flag falls back to false when it is absent during
 * decoding.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("getSettings")
class GetSettingsRequest(
        val enabled: Boolean = false
) : SerializableBase()
