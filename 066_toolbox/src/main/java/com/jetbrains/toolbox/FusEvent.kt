/*
 * Action with a name, a path and a raw JSON payload kept undecoded, serialized as "fusEvent".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("fusEvent")
class FusEvent(
    val name: String,
    val path: String,
    val payload: JsonObject
) : AbstractAction() {
}
