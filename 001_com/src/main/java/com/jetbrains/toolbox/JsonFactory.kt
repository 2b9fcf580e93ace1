/*
 * Builds and reads kotlinx JSON trees. fromPairs and fromMap turn loose Kotlin values and known
 * settings types into a JsonObject, the put helpers write single entries into a mutable map, and
 * the extension readers pull typed values out with fallbacks instead of nulls. Two shared Json
 * configurations are exposed through getters. Exception texts come from a table that is built once
 * at load by XOR-decoding char chunks, so every index the code reads must be filled by that loop.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AcceptedVersionInfo
import com.jetbrains.toolbox.serialization.ConnectionSettings
import com.jetbrains.toolbox.serialization.Description
import com.jetbrains.toolbox.serialization.DownloadConfig
import com.jetbrains.toolbox.serialization.DownloadSettings
import com.jetbrains.toolbox.serialization.FlagHolder
import com.jetbrains.toolbox.serialization.InstallConfig
import com.jetbrains.toolbox.serialization.ItemLists
import com.jetbrains.toolbox.serialization.JsonConfig
import com.jetbrains.toolbox.serialization.SettingsData
import com.jetbrains.toolbox.serialization.ToggleSettings
import com.jetbrains.toolbox.serialization.UiSettings
import com.jetbrains.toolbox.serialization.UpdatePreferences
import com.jetbrains.toolbox.serialization.UpdateSettings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Decoded message table: each segment has its own key and first chunk length,
// the length of every following chunk is stored in the char before it
private val strings: Array<String?> = run {
    // Holds at most 16 entries, and count runs across both segments, so the second segment's
    // entries follow the first's and more than 16 chunks in total would overflow the array.
    val ss = arrayOfNulls<String>(16)
    var count = 0
    for ((data, firstLength, key) in listOf(Triple("", 9, 74), Triple("", 7, 27))) {
        // pos starts at -1 because it is incremented before each slice. With a first length of 9,
        // the first chunk is chars 0 to 8 and pos lands on 9, whose char code is the next length.
        // The next slice then starts at 10, skipping that length char.
        var pos = -1
        var length = firstLength
        while (true) {
            pos++
            ss[count++] = decodeChars(key, flipSingleChar(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                break
            }
            length = data[pos].code
        }
    }
    ss
}

/**
 * asJsonObject falls back to this one instance for every missing or non-object element.
 */
private val emptyObject = JsonObject(mapOf())

/**
 * Writes properties even when they hold defaults, leaves null properties out, and skips input keys
 * that have no matching property.
 */
private val json: Json = Json {
    encodeDefaults = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

/**
 * Accepts relaxed JSON such as unquoted strings, and also matches properties by their alternative
 * names.
 */
private val lenientJson: Json = Json {
    isLenient = true
    useAlternativeNames = true
}

internal fun getEmptyObject() = emptyObject

internal fun getJson() = json

internal fun getLenientJson() = lenientJson

internal fun fromMap(m: Map<String, Any?>) =
    fromPairList(m.entries.map { (key, value) -> key to value })

internal fun fromPairs(vararg items: Pair<String, Any?>) = fromPairList(items.toList())

/**
 * Each value is converted by runtime type, and the first match wins. For duplicate keys from
 * fromPairs, associate keeps the last pair. Only LinkedHashMap counts as a nested map; other Map
 * types reach the else branch and throw. List elements go through toJsonElement, so a list of
 * numbers throws too.
 */
private fun fromPairList(items: Iterable<Pair<String, Any?>>) = JsonObject(
    items.associate { (key, value) ->
        key to when (value) {
            is String -> JsonPrimitive(value)
            is Int -> JsonPrimitive(value)
            is Long -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Instant -> JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.atZone(ZoneId.systemDefault())))
            is List<*> -> toJsonArray(value.map(::toJsonElement))
            is LinkedHashMap<*, *> -> JsonObject(
                value.map { entry -> return@map entry.key as String to toJsonElement(entry.value) }
                    .toMap()
            )

            is JsonElement -> value
            null -> JsonNull
            is SettingsData -> JsonConfig.json.encodeToJsonElement(SettingsData.serializer(), value)
            is InstallConfig -> JsonConfig.json.encodeToJsonElement(InstallConfig.serializer(), value)
            is ItemLists -> JsonConfig.json.encodeToJsonElement(ItemLists.serializer(), value)
            is DownloadSettings -> JsonConfig.json.encodeToJsonElement(DownloadSettings.serializer(), value)
            is AcceptedVersionInfo -> JsonConfig.json.encodeToJsonElement(AcceptedVersionInfo.serializer(), value)
            is ConnectionSettings -> JsonConfig.json.encodeToJsonElement(ConnectionSettings.serializer(), value)
            is DownloadConfig -> JsonConfig.json.encodeToJsonElement(DownloadConfig.serializer(), value)
            is ToggleSettings -> JsonConfig.json.encodeToJsonElement(ToggleSettings.serializer(), value)
            is UpdatePreferences -> JsonConfig.json.encodeToJsonElement(UpdatePreferences.serializer(), value)
            is FlagHolder -> JsonConfig.json.encodeToJsonElement(FlagHolder.serializer(), value)
            is Description -> JsonConfig.json.encodeToJsonElement(Description.serializer(), value)
            is UiSettings -> JsonConfig.json.encodeToJsonElement(UiSettings.serializer(), value)
            is UpdateSettings -> JsonConfig.json.encodeToJsonElement(UpdateSettings.serializer(), value)
            else -> throw IllegalStateException("${strings[10]}${value?.let { it::class.simpleName }}")
        }
    }
)

internal fun putString(
    map: MutableMap<String, JsonElement>,
    key: String,
    value: String?
) {
    // A null value stores JsonNull under the key rather than removing it.
    map[key] = JsonPrimitive(value)
}

internal fun putBoolean(
    map: MutableMap<String, JsonElement>,
    key: String,
    value: Boolean
) {
    map[key] = JsonPrimitive(value)
}

internal fun putJsonObject(
    map: MutableMap<String, JsonElement>,
    key: String,
    v: Map<String, JsonElement>
) {
    // The values are already JsonElements, so fromMap passes them through unchanged.
    map[key] = fromMap(v)
}

internal fun putNestedObject(
    map: MutableMap<String, JsonElement>,
    key: String,
    map1: Map<String, JsonElement?>
) {
    // Null values become JsonNull entries.
    map[key] = fromMap(map1)
}

internal fun JsonElement?.isArray() =
    this is JsonArray

internal fun Instant.formatInstant(): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME
        .format(this.atZone(ZoneId.systemDefault()))

internal fun toJsonArray(nodes: Iterable<JsonElement> = emptyList()) =
    JsonArray(nodes.toMutableList())

/**
 * Narrower than fromPairList: Int, Long, Boolean and Instant are not handled here and throw, so
 * toJsonElement(5) fails while fromPairs("n" to 5) works.
 */
internal fun toJsonElement(value: Any?): JsonElement {
    return when (value) {
        null -> JsonNull
        is JsonObject -> value
        is String -> JsonPrimitive(value)
        is JsonPrimitive -> value
        is Iterable<*> -> toJsonArray(value.map(::toJsonElement))
        is LinkedHashMap<*, *> ->
            JsonObject(
                value.map { entry -> return@map entry.key as String to toJsonElement(entry.value) }
                    .toMap()
            )

        else -> throw Exception("${strings[2]}${value.javaClass}${strings[3]}")
    }
}

internal fun JsonElement?.asJsonObject(): JsonObject = this as? JsonObject ?: getEmptyObject()

internal fun JsonElement?.asJsonArray(): JsonArray = this as? JsonArray ?: toJsonArray()

/**
 * jsonPrimitive throws for an object or array. Only null, JsonNull or a primitive of the wrong
 * kind falls back to the default, so "abc" read with intOrDefault yields 0.
 */
internal fun JsonElement?.booleanOrDefault(default: Boolean = false): Boolean =
    this?.jsonPrimitive?.booleanOrNull ?: default

internal fun JsonElement?.intOrDefault(default: Int = 0): Int =
    this?.jsonPrimitive?.intOrNull ?: default

internal fun JsonElement?.stringOrDefault(default: String = ""): String =
    this?.jsonPrimitive?.contentOrNull ?: default

internal fun JsonElement?.contentOrDefault(default: String = ""): String =
    this?.stringOrDefault(default) ?: default

/**
 * Each key steps one level down, and a missing key makes the rest of the walk null. For
 * {"a":{"b":1}}, the path "a","b" gives 1 and "a","x","y" gives null. A non-object in the middle
 * throws from jsonObject, and an empty path returns the receiver.
 */
internal fun JsonElement?.getByPath(vararg path: String): JsonElement? {
    var current: JsonElement? = this
    for (key in path) {
        current = current?.jsonObject?.get(key)
    }
    return current
}

private fun flipSingleChar(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-char chunks get this extra XOR with 0x24 before decodeChars.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key XOR a value picked by index % 7, so the mask repeats every 7 chars.
 * With key 74 at index 8, index % 7 is 1 and the mask is 74 xor 22 = 92. Interning makes equal
 * results share one String instance.
 */
private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val c = chars[index]
        chars[index] =
            (c.code xor (key xor (when (index % 7) {
                0 -> 35
                1 -> 22
                2 -> 77
                3 -> 67
                4 -> 59
                5 -> 74
                else -> 36
            }))).toChar()
    }
    return String(chars).intern()
}
