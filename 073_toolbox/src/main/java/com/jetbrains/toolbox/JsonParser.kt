/*
 * Turns raw bytes, text or a whole stream into kotlinx JSON trees through one shared lenient
 * `Json` instance, and turns objects back into text. Text and stream input must hold a JSON object
 * at the top level.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import java.io.InputStream

object JsonParser {

    /**
     * `String(data)` decodes with the platform default charset.
     */
    fun parseBytes(data: ByteArray): JsonElement = JsonHelper.LENIENT_JSON.parseToJsonElement(String(data))

    fun parseText(string: String): JsonObject = JsonHelper.LENIENT_JSON.parseToJsonElement(string).jsonObject

    /**
     * Reads the entire stream into memory first, then `.jsonObject` throws
     * `IllegalArgumentException` when the top-level value is not an object.
     */
    fun parseStream(stream: InputStream) = parseBytes(stream.readAllBytes()).jsonObject

    fun toJsonText(jsonObject: JsonObject): String = jsonObject.toString()

    fun toCompactJson(jsonObject: JsonObject): String = jsonObject.toString()

}
