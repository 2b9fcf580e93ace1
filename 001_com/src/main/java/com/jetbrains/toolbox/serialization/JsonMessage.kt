/*
 * Sealed base for messages that carry a type string and a mutable JsonObject payload, serialized
 * through MessageSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.e.JsonObject

@Gq(MessageSerializer::class)
sealed class JsonMessage {
    abstract val type: String
    abstract var payload: JsonObject
    companion object
}
