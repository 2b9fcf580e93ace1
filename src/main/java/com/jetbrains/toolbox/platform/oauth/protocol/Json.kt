/*
 * Extension functions read typed values from kotlinx JsonObject and JsonElement trees on demand.
 * Optional lookups return null when a key is absent, and required lookups throw
 * SerializationException through missingRequiredKey, with the whole object in the message.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private val extractor = Json { ignoreUnknownKeys = true }

/** Typed extractors for a small amount of JSON fields we need. The rest is extracted on demand. */

fun JsonElement.intValue(): Int = jsonPrimitive.int
/**
 * The content of any primitive is returned as text, so a JSON number 42 becomes "42".
 */
fun JsonElement.stringValue(): String = jsonPrimitive.content

fun JsonObject.intOrNull(key: String): Int? = this[key]?.intValue()
fun JsonObject.stringOrNull(key: String): String? = this[key]?.stringValue()
fun JsonObject.string(key: String): String = stringOrNull(key) ?: missingRequiredKey(key)

/**
 * Elements the mapper turns into null are dropped, and an absent key gives null, but a present
 * non-array value makes jsonArray throw.
 */
fun <T : Any> JsonObject.listOrNull(key: String, element: (JsonElement) -> T?): List<T>? =
  this[key]?.jsonArray?.mapNotNull(element)

fun JsonObject.missingRequiredKey(key: String): Nothing =
  throw SerializationException("Missing required key '$key' in JSON object '$this'")
