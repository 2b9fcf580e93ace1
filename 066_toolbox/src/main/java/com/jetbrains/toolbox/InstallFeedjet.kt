/*
 * Action whose only content is a raw JSON payload, serialized under the name "installFeedjet".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("installFeedjet")
class InstallFeedjet(
        val payload: JsonObject
) : AbstractAction() {
}
