/*
 * JSON helpers built on kotlinx.serialization: they turn Kotlin maps, pairs and plain values into
 * JsonObject and JsonArray trees, and read values back out of parsed trees with fallbacks instead
 * of nulls. The private builder picks a conversion by runtime type; model types go through
 * SettingsJson.json serializers, and nested lists and maps go through toJsonElement. The readers
 * and getPath work on any JsonElement, including null. Error texts come from a string table filled
 * by XOR when the file's top-level values are initialised.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import com.jetbrains.toolbox.model.AppSettings2
import com.jetbrains.toolbox.model.ChannelList
import com.jetbrains.toolbox.model.ChannelSettings2
import com.jetbrains.toolbox.model.DownloadConfig
import com.jetbrains.toolbox.model.DownloadSettings
import com.jetbrains.toolbox.model.EulaAcceptance
import com.jetbrains.toolbox.model.ItemSettings
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.Notification
import com.jetbrains.toolbox.model.SettingsJson
import com.jetbrains.toolbox.model.ToggleState
import com.jetbrains.toolbox.model.UpdateConfig2
import com.jetbrains.toolbox.model.UpdateOptions
import com.jetbrains.toolbox.model.UpdateSettings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Decodes the packed message strings: the first block starts with a 7-char segment,
// the second with a 15-char one; each following segment length is the char before it.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = kotlin.run {
    // Sixteen slots; the error paths below read indices 6, 12 and 14.
    val array = arrayOfNulls<String>(16)
    var count = 0
    var source = ""
    var segmentLength = 7
    var key = 47
    // Offset starts at -1 because each pass increments it first, which also steps over the length
    // char that sits before every later segment.
    var offset = -1
    var secondBlock = false
    while (true) {
        offset++
        array[count++] = decodeString(key, prepareChars(source.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset < source.length) {
            // The code of the char right after a segment is the length of the next segment.
            segmentLength = source[offset].code
        } else if (!secondBlock) {
            source = ""
            segmentLength = 15
            key = 73
            offset = -1
            secondBlock = true
        } else {
            break
        }
    }
    array as Array<String>
}

/**
 * Only a one-char segment gets its char XORed with 0x5e here; longer segments are returned
 * unchanged.
 */
private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key xor a mask that cycles by position modulo 7; for example, position 8
 * uses mask 33, so with key 47 the char is XORed with 14.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 42
            1 -> 33
            2 -> 86
            3 -> 20
            4 -> 5
            5 -> 38
            else -> 94
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Shared result of getObjectOrEmpty for any non-object input.
 */
val emptyObject = JsonObject(emptyMap())

/**
 * Lenient parser; altJson differs only in keeping strict syntax, while both skip unknown keys.
 */
val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }

val altJson: Json = Json { ignoreUnknownKeys = true }

fun toJsonObject(m: Map<String, Any?>) = buildJsonObject(m.entries.map { it.toPair() })

/**
 * Creates a [JsonObject] from the given key-value pairs.
 */
fun toJsonObject(vararg items: Pair<String, Any?>) = buildJsonObject(items.asList())

/**
 * Duplicate keys keep the last value. A JsonArray is a List, so it hits the List branch and is
 * rebuilt through toJsonElement, while a JsonObject reaches the JsonElement branch. Maps other
 * than LinkedHashMap, JsonObject aside, and unlisted types throw IllegalStateException.
 */
private fun buildJsonObject(items: Iterable<Pair<String, Any?>>) = buildJsonObject {
    items.forEach { (key, value) ->
        val element = when (value) {
            null -> JsonNull
            is String -> JsonPrimitive(value)
            is Int -> JsonPrimitive(value)
            is Long -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Instant -> JsonPrimitive(formatInstant(value))
            is List<*> -> toJsonArray(value.map { it.toJsonElement() })
            is LinkedHashMap<*, *> -> value.entries.associate { (k, v) -> k as String to v.toJsonElement() }.let { JsonObject(it) }
            is JsonElement -> value
            is ChannelSettings2 -> SettingsJson.json.encodeToJsonElement(ChannelSettings2.serializer(), value)
            is ItemSettings -> SettingsJson.json.encodeToJsonElement(ItemSettings.serializer(), value)
            is DownloadSettings -> SettingsJson.json.encodeToJsonElement(DownloadSettings.serializer(), value)
            is ChannelList -> SettingsJson.json.encodeToJsonElement(ChannelList.serializer(), value)
            is EulaAcceptance -> SettingsJson.json.encodeToJsonElement(EulaAcceptance.serializer(), value)
            is AppSettings2 -> SettingsJson.json.encodeToJsonElement(AppSettings2.serializer(), value)
            is UpdateSettings -> SettingsJson.json.encodeToJsonElement(UpdateSettings.serializer(), value)
            is ToggleState -> SettingsJson.json.encodeToJsonElement(ToggleState.serializer(), value)
            is DownloadConfig -> SettingsJson.json.encodeToJsonElement(DownloadConfig.serializer(), value)
            is Notification -> SettingsJson.json.encodeToJsonElement(Notification.serializer(), value)
            is UpdateOptions -> SettingsJson.json.encodeToJsonElement(UpdateOptions.serializer(), value)
            is UpdateConfig2 -> SettingsJson.json.encodeToJsonElement(UpdateConfig2.serializer(), value)
            is Label -> SettingsJson.json.encodeToJsonElement(Label.serializer(), value)
            else -> error("${strings[6]}${value::class.simpleName}")
        }
        // The put call replaces any earlier value for the same key.
        put(key, element)
    }
}

/**
 * A null value is stored as JsonNull, because JsonPrimitive(null) returns JsonNull.
 */
fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
    map.put(key, JsonPrimitive(value))
}

fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) {
    map.put(key, JsonPrimitive(value))
}

fun putObject(map: MutableMap<String, JsonElement>, key: String, value: Map<String, JsonElement>) {
    map.put(key, toJsonObject(value))
}

/**
 * Does exactly what putObject does.
 */
fun putNestedObject(map: MutableMap<String, JsonElement>, key: String, value: Map<String, JsonElement>) {
    map.put(key, toJsonObject(value))
}

/**
 * Returns false for null.
 */
fun JsonElement?.isArray() = this is JsonArray

fun formatInstant(instant: Instant): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))

fun toJsonArray(nodes: Iterable<JsonElement> = emptyList()) = JsonArray(nodes.toList())

/**
 * Raw Int, Long and Boolean values are not accepted here, unlike in the builder, so a list such as
 * listOf(1) passed to toJsonObject throws.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonObject -> this
    is String -> JsonPrimitive(this)
    is JsonPrimitive -> this
    is Iterable<*> -> toJsonArray(this.map { it.toJsonElement() })
    is LinkedHashMap<*, *> -> this.entries.associate { Pair(it.key as String, it.value.toJsonElement()) }
        .let { JsonObject(it) }

    else -> throw Exception("${strings[14]}${this::class.java}${strings[12]}")
}

fun JsonElement?.getObjectOrEmpty() = this as? JsonObject ?: emptyObject

fun JsonElement?.getArrayOrEmpty() = this as? JsonArray ?: toJsonArray()

/**
 * The jsonPrimitive call throws for an object or array, so only null, JsonNull or an unparsable
 * primitive yields the default. A quoted "true" still reads as true.
 */
fun JsonElement?.getBooleanOr(default: Boolean = false) = this?.jsonPrimitive?.booleanOrNull ?: default

/**
 * A value such as 1.5 or one beyond Int range gives the default.
 */
fun JsonElement?.getIntOr(default: Int = 0) = this?.jsonPrimitive?.intOrNull ?: default

fun JsonElement?.getStringOr(default: String = "") = this?.jsonPrimitive?.contentOrNull ?: default

/**
 * Same result as getStringOr, since that call never returns null.
 */
fun JsonElement?.getStringOrDefault(default: String = "") = this?.getStringOr(default) ?: default

/**
 * An empty path returns the receiver itself. For {"a":{"b":1}}, the path a, b gives 1 and a, c
 * gives null. The path a, b, c throws instead, because jsonObject fails on the primitive 1, and so
 * does any JsonNull or array met mid-path.
 */
fun JsonElement?.getPath(vararg path: String): JsonElement? {
    var current: JsonElement? = this
    for (prop in path) {
        // Return NULL if the path is broken at any level
        current = current?.jsonObject?.get(prop) ?: return null
    }
    return current
}
