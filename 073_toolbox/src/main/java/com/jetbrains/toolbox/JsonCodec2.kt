/*
 * Converts Kotlin values into JSON trees and reads typed values back out of them with fallbacks.
 * fromMap and fromPairs build objects entry by entry; they send lists and linked maps through
 * toJsonElement and settings types through the serializer held by ToolboxSettings. The get* and
 * asXOrEmpty helpers read parsed trees, and getPath walks nested objects. A string table, filled
 * once at load through prepareChars and _decode, supplies the error-message text. Two shared Json
 * configurations are exposed through getLenientJson and getStrictJson.
 */
@file:JvmName("JsonCodec2")

package com.jetbrains.toolbox

import c.b.e.Json
import c.b.e.JsonArray
import c.b.e.JsonElement
import c.b.e.JsonNull
import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import c.b.e.booleanOrNull
import c.b.e.contentOrNull
import c.b.e.intOrNull
import c.b.e.jsonObject
import c.b.e.jsonPrimitive

import com.jetbrains.toolbox.serialization.ChannelInfo
import com.jetbrains.toolbox.serialization.ConfigOptions
import com.jetbrains.toolbox.serialization.DownloadSettings
import com.jetbrains.toolbox.serialization.EuaAcceptance
import com.jetbrains.toolbox.serialization.InstallSettings
import com.jetbrains.toolbox.serialization.ItemLists2
import com.jetbrains.toolbox.serialization.Preferences
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ThemeSettings
import com.jetbrains.toolbox.serialization.ToggleState
import com.jetbrains.toolbox.serialization.ToolboxItem
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.TokenData
import com.jetbrains.toolbox.serialization.UpdateSettings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Encrypted string table, decoded once when the file is loaded
private val STRINGS: Array<String> = run {
    // Holds 16 slots, and count advances once per decoded segment across both parts, so both parts
    // together must yield at most 16 segments.
    val table = arrayOfNulls<String>(16)
    var count = 0
    var data = ""
    var length = data.length
    var segmentLength = 4
    var index = -1
    var key = 59
    var secondPart = false
    while (true) {
        // The increment skips the length char read on the previous pass; on the first pass it
        // moves index from -1 to 0. With segmentLength 4, the first segment is chars 0 to 3, the
        // length char is at 4, and the next segment starts at 5.
        index++
        table[count++] = _decode(key, prepareChars(data.substring(index, index + segmentLength)))
        index += segmentLength
        if (index < length) {
            // the char after each segment holds the next segment's length
            segmentLength = data[index].code
            continue
        }
        if (secondPart) {
            break
        }
        // Once the first part is used up, the loop restarts on the second part with its own key
        // (29) and first segment length (9); secondPart makes the next exhaustion end the loop.
        data = ""
        length = data.length
        segmentLength = 9
        index = -1
        key = 29
        secondPart = true
    }
    // The cast holds only if every one of the 16 slots was filled.
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

/**
 * A single shared instance, returned by asObjectOrEmpty for missing or non-object input.
 */
val EMPTY_OBJECT: JsonObject = JsonObject(emptyMap())

// Single Json instances with common configuration
private val LENIENT_JSON: Json = Json {
    // Both configurations skip unknown keys when decoding and allow non-primitive map keys; they
    // differ only in isLenient.
    allowStructuredMapKeys = true
    ignoreUnknownKeys = true
    isLenient = true
}

private val STRICT_JSON: Json = Json {
    allowStructuredMapKeys = true
    ignoreUnknownKeys = true
    isLenient = false
}

// Building helpers
fun fromMap(map: Map<String, Any>): JsonObject =
    fromPairs(*map.entries.map { it.key to it.value }.toTypedArray())

/**
 * Entries keep their argument order in the resulting object, and a repeated key keeps its last
 * value. The JsonElement case comes before the null case, so a JsonNull value is kept as given.
 * Values of any other class, such as Double or a non-linked Map, reach the else branch and throw
 * IllegalStateException.
 */
fun fromPairs(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.map { (k, v) ->
        when (v) {
            is String  -> k to JsonPrimitive(v)
            is Int     -> k to JsonPrimitive(v)
            is Long    -> k to JsonPrimitive(v)
            is Boolean -> k to JsonPrimitive(v)
            // Instant is written in the system zone as ISO_OFFSET_DATE_TIME
            is Instant -> {
                // The text carries the local offset, so the same Instant is written differently on
                // machines in different zones.
                val zdt = v.atZone(ZoneId.systemDefault())
                k to JsonPrimitive(zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            }
            // List -> JsonArray
            is List<*> -> k to toJsonArray(v.map { el -> toJsonElement(el) })

            // LinkedHashMap -> JsonObject (keys must be strings)
            is LinkedHashMap<*, *> -> k to JsonObject(
                v.entries.map { (kk, vv) -> (kk as String) to toJsonElement(vv) }.toMap()
            )

            // Already a JsonElement (e.g. JsonObject): used as is
            is JsonElement -> k to v
            // null -> JsonNull
            null       -> k to JsonNull
            is ChannelInfo -> k to ToolboxSettings.serializer.encodeToJsonElement(ChannelInfo.serializer(), v)
            is ToolboxItem -> k to ToolboxSettings.serializer.encodeToJsonElement(ToolboxItem.serializer(), v)
            is ConfigOptions -> k to ToolboxSettings.serializer.encodeToJsonElement(ConfigOptions.serializer(), v)
            is ItemLists2 -> k to ToolboxSettings.serializer.encodeToJsonElement(ItemLists2.serializer(), v)
            is EuaAcceptance -> k to ToolboxSettings.serializer.encodeToJsonElement(EuaAcceptance.serializer(), v)
            is ProxyConfig -> k to ToolboxSettings.serializer.encodeToJsonElement(ProxyConfig.serializer(), v)
            is Preferences -> k to ToolboxSettings.serializer.encodeToJsonElement(Preferences.serializer(), v)
            is ToggleState -> k to ToolboxSettings.serializer.encodeToJsonElement(ToggleState.serializer(), v)
            is DownloadSettings -> k to ToolboxSettings.serializer.encodeToJsonElement(DownloadSettings.serializer(), v)
            is ThemeSettings -> k to ToolboxSettings.serializer.encodeToJsonElement(ThemeSettings.serializer(), v)
            is UpdateSettings -> k to ToolboxSettings.serializer.encodeToJsonElement(UpdateSettings.serializer(), v)
            is InstallSettings -> k to ToolboxSettings.serializer.encodeToJsonElement(InstallSettings.serializer(), v)
            is TokenData -> k to ToolboxSettings.serializer.encodeToJsonElement(TokenData.serializer(), v)
            else -> throw IllegalStateException(STRINGS[13] + v::class.simpleName)
        }
    }.toMap())

// Simple put wrappers for mutable JSON content maps
fun MutableMap<String, JsonElement>.putString(name: String, value: String?) {
    // A null value is stored as a JSON null primitive, not skipped.
    put(name, JsonPrimitive(value))
}

fun MutableMap<String, JsonElement>.putBoolean(name: String, value: Boolean) {
    put(name, JsonPrimitive(value))
}

// Put a nested map into the target map as a JsonObject
fun MutableMap<String, JsonElement>.putJsonObject(name: String, value: Map<String, JsonElement>) {
    // Each element of value reaches the JsonElement case of fromPairs, so this only copies the
    // entries into a new JsonObject.
    put(name, fromMap(value))
}

fun MutableMap<String, JsonElement>.putNestedObject(name: String, value: Map<String, JsonElement>) {
    put(name, fromMap(value))
}

fun isJsonArray(element: JsonElement?): Boolean {
    return element is JsonArray
}

/**
 * Produces the same text as the Instant case in fromPairs.
 */
fun formatInstant(instant: Instant): String {
    val zoned = instant.atZone(ZoneId.systemDefault())
    return zoned.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}

fun toJsonArray(nodes: Iterable<JsonElement> = emptyList()): JsonArray {
    // kotlinx.serialization JsonArray is a wrapper around List<JsonElement>
    return JsonArray(nodes.toList())
}

// Converts nulls, strings, JSON values, iterables and linked maps to a JsonElement
fun toJsonElement(value: Any?): JsonElement {
    // Accepts fewer types than fromPairs: an Int inside a list passed to fromPairs ends here and
    // throws, while a top-level Int value is accepted. A JsonArray matches Iterable and is rebuilt
    // element by element, and JsonNull matches JsonPrimitive. A LinkedHashMap with a non-String
    // key fails at the cast.
    return when (value) {
        null -> JsonNull
        is JsonObject -> value
        is String -> JsonPrimitive(value)
        is JsonPrimitive -> value
        is Iterable<*> -> toJsonArray(value.map { toJsonElement(it) })

        is LinkedHashMap<*, *> -> {
            val contents: Map<String, JsonElement> =
                value.entries.associate { (k, v) -> (k as String) to toJsonElement(v) }

            JsonObject(contents)
        }

        // Unknown types are rejected
        else -> throw Exception(STRINGS[8] + value.javaClass + STRINGS[12])
    }
}


fun asObjectOrEmpty(element: JsonElement?): JsonObject {
    return (element as? JsonObject) ?: EMPTY_OBJECT
}

/**
 * Returns a new empty array on each call, unlike the shared EMPTY_OBJECT.
 */
fun asArrayOrEmpty(element: JsonElement?): JsonArray {
    return (element as? JsonArray) ?: toJsonArray()
}

fun getBooleanOrDefault(element: JsonElement?, fallback: Boolean = false): Boolean {
    if (element == null) return fallback
    // Calls jsonPrimitive before reading the value, so an object or array element throws rather
    // than returning fallback.
    element.jsonPrimitive.booleanOrNull?.let { return it }
    return fallback
}

fun getIntOrDefault(element: JsonElement?, fallback: Int = 0): Int {
    if (element == null) return fallback
    // The primitive's content must parse as an Int: "12" gives 12, while "1.5", "abc" or JSON null
    // give fallback.
    element.jsonPrimitive.intOrNull?.let { return it }
    return fallback
}

fun getStringOrDefault(
    element: JsonElement?,
    fallback: String = ""
): String {
    // A present element that is an object or array throws at jsonPrimitive below.
    if (element == null) return fallback
    // Primitive content, or the fallback for JsonNull
    return element.jsonPrimitive.contentOrNull ?: fallback

}

fun getStringOrFallback(
    element: JsonElement?,
    fallback: String = ""
): String {
    // Gives the same result as calling getStringOrDefault directly, since that function already
    // returns fallback for null.
    return if (element != null) {
        getStringOrDefault(element, fallback)
    } else {
        fallback
    }
}

/**
 * Each step reads one key from the current object. For {"a":{"b":1}}, the path "a","b" gives 1; a
 * missing key makes current null, and it stays null for the remaining steps. A primitive met
 * before the last key throws at jsonObject.
 */
fun getPath(element: JsonElement?, vararg path: String): JsonElement? {
    var current: JsonElement? = element
    for (p in path) {
        current = current?.jsonObject?.get(p)
    }
    return current
}

fun getLenientJson() = LENIENT_JSON
fun getStrictJson() = STRICT_JSON

private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Only a one-char segment is changed here: its char is XORed with 9 before _decode sees it.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 9).toChar()
    }
    return chars
}

private fun _decode(key: Int, value: CharArray): String {
    var p: Int = 0
    var z: Int
    while (p < value.size) {
        // The value XORed in repeats every 7 positions. For example, position 8 gives 8 % 7 = 1,
        // so that char is XORed with key xor 45.
        z = when (p % 7) {
            0 -> 81
            1 -> 45
            2 -> 16
            3 -> 53
            4 -> 18
            5 -> 85
            else -> 9
        }
        // Writes into the array it was given in place, so the chars returned by prepareChars are
        // overwritten.
        value[p] = (value[p].code xor (key xor z)).toChar()
        p++
    }
    // Convert char array to string and intern for stable reference
    return String(value).intern()
}
