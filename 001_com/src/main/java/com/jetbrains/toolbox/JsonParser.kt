/*
 * Converts JSON text, UTF-8 bytes or a whole input stream into kotlinx-serialization trees through
 * the shared JsonFactory.json configuration, and turns objects back into text with toString.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.InputStream

object JsonParser {

    fun parseString(string: String): JsonObject {
        return JsonFactory.json.parseToJsonElement(string).jsonObject
    }

    fun parseStream(stream: InputStream): JsonObject {
        // The jsonObject accessor throws IllegalArgumentException when the top-level value is not
        // an object.
        return parseBytes(stream.readAllBytes()).jsonObject
    }

    fun parseBytes(data: ByteArray): JsonElement{
        return JsonFactory.json.parseToJsonElement(data.toString(Charsets.UTF_8))
    }

    fun serialize(jsonObject: JsonObject): String {
        return jsonObject.toString()
    }

    fun stringify(jsonObject: JsonObject): String {
        return jsonObject.toString()
    }
}
