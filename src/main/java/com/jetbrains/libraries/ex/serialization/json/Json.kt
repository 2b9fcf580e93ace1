/*
 * Helpers that read fields from parsed JsonObject values by key. Nullable variants return null for
 * an absent key, while required variants throw SerializationException naming the key and the
 * object's keys.
 */
package com.jetbrains.libraries.ex.serialization.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private val extractor = Json {
  ignoreUnknownKeys = true
}

fun JsonElement.intValue(): Int = jsonPrimitive.int
fun JsonElement.stringValue(): String = jsonPrimitive.content
fun JsonObject.intOrNull(key: String): Int? = this[key]?.intValue()
fun JsonObject.stringOrNull(key: String): String? = this[key]?.stringValue()

fun JsonObject.string(key: String): String = require(key).stringValue()


/**
 * An absent key gives null, a non-array value fails in jsonArray, and elements the mapper turns
 * into null are dropped, so mapping [1, "x"] with intOrNull-style logic yields one item.
 */
fun <T : Any> JsonObject.listOrNull(key: String, element: (JsonElement) -> T?): List<T>? {
  val value = this[key] ?: return null
  val list = value.jsonArray
  return list.mapNotNull { element(it) }
}

fun JsonObject.missingRequiredKey(key: String): Nothing {
  throw SerializationException("Missing required key '$key' in JSON object '${keys}'")
}

fun JsonObject.require(key: String): JsonElement = this[key] ?: missingRequiredKey(key)
