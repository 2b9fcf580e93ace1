/*
 * Builds a JsonObject from a string-keyed map, encoding each EntryValue through EntryValue's
 * serializer with the shared JsonCodec.json instance.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.JsonObjectBuilder

import com.jetbrains.toolbox.model.EntryValue

fun Map<String, EntryValue>.toJsonObject(): JsonObject {
    val json = JsonObjectBuilder().apply {
        for ((key, value) in this@toJsonObject) {
            put(key, JsonCodec.json.encodeToJsonElement(EntryValue.serializer(), value))
        }
    }.build()

    return json
}
