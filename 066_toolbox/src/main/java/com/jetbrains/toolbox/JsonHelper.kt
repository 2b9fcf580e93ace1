/*
 * Converts between raw JSON input and kotlinx.serialization JSON trees using the shared JsonCodec
 * configuration, decoding bytes as UTF-8, requiring an object root where an object is returned,
 * and turning objects back into text.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import java.io.InputStream

object JsonHelper {

    fun parseBytes(raw: ByteArray): JsonElement = JsonCodec.json().parseToJsonElement(
        raw.toString(Charsets.UTF_8)
    )

    fun parseString(raw: String): JsonObject = JsonCodec.json().parseToJsonElement(raw).jsonObject

    /**
     * Reads the whole stream before parsing; a root that is not a JSON object makes jsonObject
     * throw IllegalArgumentException.
     */
    fun readStream(stream: InputStream): JsonObject {
        val bytes = stream.readAllBytes()
        return parseBytes(bytes).jsonObject
    }

    fun serialize(obj: JsonObject): String = obj.toString()

    fun serializeCompact(obj: JsonObject): String = obj.toString()
}
