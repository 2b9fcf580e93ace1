/*
 * Parses UTF-8 bytes, strings and streams into kotlinx JSON trees through EmptyJson.json() and
 * prints objects back to text; the object-returning readers throw when the top-level value is not
 * an object.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.InputStream

object JsonParser {

    fun parseBytes(data: ByteArray): JsonElement {
        return EmptyJson.json().parseToJsonElement(String(data, Charsets.UTF_8))
    }

    fun parseObject(string: String): JsonObject {
        return EmptyJson.json().parseToJsonElement(string).jsonObject
    }

    fun parseStream(stream: InputStream): JsonObject {
        // Buffers the entire stream in memory; the stream is left open.
        val data = stream.readAllBytes()
        return parseBytes(data).jsonObject
    }

    fun toJsonString(jsonObject: JsonObject): String {
        return jsonObject.toString()
    }

    fun serialize(jsonObject: JsonObject): String {
        return jsonObject.toString()
    }
}
