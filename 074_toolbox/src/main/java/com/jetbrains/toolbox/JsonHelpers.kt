/*
 * Helpers for building and reading JSON trees with the imported Json types. fromMap and fromPairs
 * turn loosely typed values, including the model types, into a JsonObject, using toJsonElement for
 * nested lists and maps. The put extensions fill a mutable map of elements. The read helpers turn
 * missing or wrongly shaped elements into empty containers or caller-supplied defaults rather than
 * null.
 */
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
import com.jetbrains.toolbox.model.ActionOptions
import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.Config
import com.jetbrains.toolbox.model.ConnectionInfo
import com.jetbrains.toolbox.model.ErrorReport
import com.jetbrains.toolbox.model.FlagSettings
import com.jetbrains.toolbox.model.ItemLists
import com.jetbrains.toolbox.model.NotificationSettings
import com.jetbrains.toolbox.model.ProjectInfo2
import com.jetbrains.toolbox.model.SessionState
import com.jetbrains.toolbox.model.Settings
import com.jetbrains.toolbox.model.ShellScriptSettings
import com.jetbrains.toolbox.model.ToolSettings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shared empty result that toJsonObject returns when its receiver is null or not an object.
 */
val emptyObject = JsonObject(emptyMap())

val json = Json {
    encodeDefaults = true
}

/**
 * Same as json, but also ignores unknown keys and turns on lenient parsing.
 */
val lenientJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
}

/**
 * Spreads the entries into pairs in the map's iteration order, so the output keeps that order.
 */
fun fromMap(m: Map<String, Any?>) = fromPairs(
    *m.map { (key, value) -> Pair(key, value) }.toTypedArray()
)

/**
 * Builds the object through toMap, so if a key repeats, the last pair wins.
 */
fun fromPairs(vararg values: Pair<String, Any?>): JsonObject {
    // Branches are tried in order and the first matching type decides the encoding.
    val rv =
            values.map { (a, b) ->
                when (b) {
                    is String -> a to JsonPrimitive(b)
                    is Int -> a to JsonPrimitive(b)
                    is Long -> a to JsonPrimitive(b)
                    is Boolean -> a to JsonPrimitive(b)
                    is Instant -> a to JsonPrimitive(b.formatInstant())
                    is List<*> -> a to toJsonArray(b.map(::toJsonElement))
                    is LinkedHashMap<*, *> -> a to JsonObject(b.entries.map {
                        // Keys must be Strings, or this cast throws; values go through
                        // toJsonElement.
                        Pair(it.key as String, it.value.toJsonElement())
                    }.toMap())
                    is JsonElement -> a to b
                    // A null value is kept as an explicit JSON null rather than dropping the key.
                    null -> a to JsonNull
                    // Serializable model types are encoded with their generated serializers
                    is ChannelSettings -> a to AppSettings.json.encodeToJsonElement(ChannelSettings.serializer(), b)
                    is Config -> a to AppSettings.json.encodeToJsonElement(Config.serializer(), b)
                    is ConnectionInfo -> a to AppSettings.json.encodeToJsonElement(ConnectionInfo.serializer(), b)
                    is ErrorReport -> a to AppSettings.json.encodeToJsonElement(ErrorReport.serializer(), b)
                    is FlagSettings -> a to AppSettings.json.encodeToJsonElement(FlagSettings.serializer(), b)
                    is ItemLists -> a to AppSettings.json.encodeToJsonElement(ItemLists.serializer(), b)
                    is NotificationSettings -> a to AppSettings.json.encodeToJsonElement(NotificationSettings.serializer(), b)
                    is ProjectInfo2 -> a to AppSettings.json.encodeToJsonElement(ProjectInfo2.serializer(), b)
                    is SessionState -> a to AppSettings.json.encodeToJsonElement(SessionState.serializer(), b)
                    is Settings -> a to AppSettings.json.encodeToJsonElement(Settings.serializer(), b)
                    is ShellScriptSettings -> a to AppSettings.json.encodeToJsonElement(ShellScriptSettings.serializer(), b)
                    is ToolSettings -> a to AppSettings.json.encodeToJsonElement(ToolSettings.serializer(), b)
                    is ActionOptions -> a to AppSettings.json.encodeToJsonElement(ActionOptions.serializer(), b)
                    else -> throw IllegalStateException("unexpected type: ${b::class.simpleName}")
                }
            }

    // Any value that matched none of the branches has already thrown, so every key here has an
    // element.
    return JsonObject(rv.toMap())
}

fun MutableMap<String, JsonElement>.putString(key: String, value: String?) {
    this[key] = JsonPrimitive(value)
}

fun MutableMap<String, JsonElement>.putBoolean(key: String, value: Boolean) {
    this[key] = JsonPrimitive(value)
}

/**
 * value must be a JsonObject or a LinkedHashMap, since toJsonElement rejects other map types.
 */
fun MutableMap<String, JsonElement>.putObject(key: String, value: Map<String, JsonElement>) {
    this[key] = value.toJsonElement()
}

/**
 * Does exactly the same conversion as putObject.
 */
fun MutableMap<String, JsonElement>.putNestedObject(key: String, value: Map<String, JsonElement>) {
    this[key] = value.toJsonElement()
}

fun JsonElement?.isArray() = this is JsonArray

/**
 * Uses the host's default zone, so the offset depends on the machine: 12:00Z on a UTC+2 host gives
 * a time of 14:00:00+02:00.
 */
fun Instant.formatInstant() = atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

fun toJsonArray(nodes: Iterable<JsonElement> = emptyList()): JsonArray = JsonArray(nodes.toList())

/**
 * Accepts fewer types than fromPairs: bare numbers, booleans and model objects throw here,
 * including inside lists passed to fromPairs.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonObject -> this
    is String -> JsonPrimitive(this)
    is JsonPrimitive -> this
    is Iterable<*> -> toJsonArray(this.map { it.toJsonElement() })
    is LinkedHashMap<*, *> -> JsonObject(this.entries.map { (k, v) -> Pair(k as String, v.toJsonElement()) }.toMap())
    else -> throw Exception("unrecognized type when converting to JsonElement ${this.javaClass}")
}

/**
 * Null or a non-object element both yield the shared empty object.
 */
fun JsonElement?.toJsonObject() = this as? JsonObject ?: emptyObject

fun JsonElement?.toJsonArray() = this as? JsonArray ?: toJsonArray(emptyList())

/**
 * A null element, or content that does not parse as a boolean, yields the default.
 */
fun JsonElement?.getBooleanOrDefault(default: Boolean = false): Boolean = this?.jsonPrimitive?.booleanOrNull ?: default

fun JsonElement?.getIntOrDefault(default: Int = 0): Int = this?.jsonPrimitive?.intOrNull ?: default

fun JsonElement?.getContentOrDefault(default: String = "") = this?.jsonPrimitive?.contentOrNull ?: default

/**
 * Same result as getContentOrDefault; the extra null check only repeats its fallback.
 */
fun JsonElement?.getStringOrDefault(default: String = "") = this?.getContentOrDefault(default) ?: default

/**
 * Walks one object level per key. An empty path returns the receiver, and a missing key makes
 * every later step stay null. With {"a":{"b":1}}, the path "a","b" gives 1, while "a","c" gives
 * null.
 */
fun JsonElement?.getNestedElement(vararg path: String): JsonElement? {
    var rv = this
    for (key in path) {
        rv = rv?.jsonObject?.get(key)
    }

    return rv
}
