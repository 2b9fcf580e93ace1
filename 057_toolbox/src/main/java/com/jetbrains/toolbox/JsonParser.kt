/*
 * Wraps the shared Json configuration from JsonFormat to parse UTF-8 bytes, strings or whole input
 * streams into JSON trees, and renders objects back to text; readJsonObject loads the entire
 * stream into memory first.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.InputStream

object JsonParser {
  fun parseJson(data : ByteArray) : JsonElement = JsonFormat.json().parseToJsonElement(String(data, Charsets.UTF_8))

  /**
   * Input whose top-level value is not an object makes .jsonObject throw IllegalArgumentException.
   */
  fun parseJsonObject(string: String) : JsonObject = JsonFormat.json().parseToJsonElement(string).jsonObject

  fun readJsonObject(stream: InputStream) : JsonObject {
    return parseJson(stream.readAllBytes()).jsonObject
  }

  fun toJsonString(jsonObject: JsonObject): String {
    return jsonObject.toString()
  }

  fun toCompactString(jsonObject: JsonObject): String {
    return jsonObject.toString()
  }
}
