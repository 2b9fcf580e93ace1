/*
 * Wraps kotlinx.serialization JSON with small helpers: storing booleans in element maps, wrapping
 * iterables as arrays, reading primitives as text with a fallback, and parsing byte buffers
 * through one shared lenient configuration.
 */
package com.jetbrains.toolbox.common

import java.io.ByteArrayInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun MutableMap<String, JsonElement>.put(k : String, b : Boolean) {
    this[k] = JsonPrimitive(b)
}

fun jsonArray(nodes: Iterable<JsonElement>): JsonArray = JsonArray(nodes.toList())

fun JsonElement?.asString(default : String = "") : String {
    // A null element or JSON null yields the default.
    return this?.jsonPrimitive?.contentOrNull ?: default
}

private val Jsonx = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
}

val jsonx get() = Jsonx

fun parseJsonObject(buf: ByteArray): JsonObject =
    ByteArrayInputStream(buf).use {
        // Fails unless the top-level value is an object.
        Jsonx.parseToJsonElement(it.readAllBytes().decodeToString()).jsonObject
    }
