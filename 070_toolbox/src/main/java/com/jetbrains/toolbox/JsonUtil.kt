package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.InputStream

object JsonUtil {

    /**
     * Reads an InputStream, returns a json object
     * @param stream the stream where the json originates from
     */
    fun readJsonObject(stream: InputStream): JsonObject {
        return parseJsonElement(stream.readAllBytes()).jsonObject
    }

    /**
     * Parses a root json object
     * @param string the string with the json object
     */
    fun parseJsonObject(string: String): JsonObject =
        JsonUtils.getJson()
            .parseToJsonElement(string)
            .jsonObject


    /**
     * Parses a json element from a byte array
     */
    fun parseJsonElement(data: ByteArray): JsonElement =
        JsonUtils.getJson()
            .parseToJsonElement(String(data))

    /**
     * Serializes the json object to a string
     */
    fun toJsonString(jsonObject: JsonObject): String =
        jsonObject.toString()

    /**
     * Returns a string representation of the json object
     */
    fun toJsonText(jsonObject: JsonObject): String =
        jsonObject.toString()
}
