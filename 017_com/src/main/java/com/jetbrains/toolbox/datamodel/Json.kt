package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import kotlin.collections.set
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

val Jsonx = Json { ignoreUnknownKeys = true; isLenient = true }

val JsonxPrettyPrinted = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

private val stringTable = buildStringTable()

// Each entry is stored as a length char followed by that many encoded chars; the two segments use different keys.
private fun buildStringTable(): Array<String> {
    val table = Array<String>(24) { "" }
    var tableIndex = 0
    var encoded = ""
    var endIndex = encoded.length
    var part = '\u000f'
    var offset = -1
    var key = 52
    var lastSegment = false
    while (true) {
        offset++
        val start = encoded.substring(offset, offset + part.code)
        table[tableIndex++] = decodeString(key, toKeyChars(start))
        offset += part.code
        if (offset < endIndex) {
            part = encoded[offset]
            continue
        }
        if (lastSegment) break
        lastSegment = true
        encoded = ""
        endIndex = encoded.length
        part = '\u000e'
        offset = -1
        key = 106
    }
    return table
}

private fun decodeString(keyCode: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val ch = chars[i]
        val mod = keyCode xor when (i % 7) {
            0 -> 'o'.code
            1 -> 'b'.code
            2 -> 30
            3 -> 'h'.code
            4 -> '$'.code
            5 -> 'i'.code
            else -> '~'.code
        }
        chars[i] = (ch.code xor mod).toChar()
    }
    return String(chars).intern()
}

private fun toKeyChars(keySeq: String): CharArray {
    val chars = keySeq.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor '~'.code).toChar()
    }
    return chars
}

fun jsonArray(nodes: Iterable<JsonElement> = emptyList()): JsonArray = JsonArray(nodes.toList())

fun jsonArray(vararg nodes: JsonElement) = JsonArray(nodes.toList())

fun jsonArray(vararg stringNodes: String) = JsonArray(stringNodes.map(::JsonPrimitive))

fun json(vararg items: Pair<String, Any?>) = json(items.toList())

fun json(m: Map<String, Any?>) = json(m.entries.map { it.key to it.value})

private fun json(items: Iterable<Pair<String, Any?>>) = JsonObject(items.map { it.first to encodeValue(it.second) }.toMap())

private fun encodeValue(o: Any?): JsonElement {
    return when (o) {
        is List<*> -> jsonArray(o.map { it.toJsonNode() })
        is LinkedHashMap<*, *> -> {
            JsonObject(o.entries.map { (it.key as String) to it.value.toJsonNode() }.toMap())
        }
        is String -> JsonPrimitive(o)
        is Int -> JsonPrimitive(o)
        is Long -> JsonPrimitive(o)
        is Boolean -> JsonPrimitive(o)
        is Instant -> JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(o.atZone(ZoneId.systemDefault())))
        null -> JsonNull
        is JsonElement -> o
        is ChannelSettings -> SelfSettings.parser.encodeToJsonElement(ChannelSettings.serializer(), o)
        is ProjectSettings -> SelfSettings.parser.encodeToJsonElement(ProjectSettings.serializer(), o)
        is InternalSettings -> SelfSettings.parser.encodeToJsonElement(InternalSettings.serializer(), o)
        is OrderingSettings -> SelfSettings.parser.encodeToJsonElement(OrderingSettings.serializer(), o)
        is PrivacyPolicySettings -> SelfSettings.parser.encodeToJsonElement(PrivacyPolicySettings.serializer(), o)
        is ProxySettings -> SelfSettings.parser.encodeToJsonElement(ProxySettings.serializer(), o)
        is ShellScriptsSettings -> SelfSettings.parser.encodeToJsonElement(ShellScriptsSettings.serializer(), o)
        is StatisticsSettings -> SelfSettings.parser.encodeToJsonElement(StatisticsSettings.serializer(), o)
        is NetworkSettings -> SelfSettings.parser.encodeToJsonElement(NetworkSettings.serializer(), o)
        is UISettings -> SelfSettings.parser.encodeToJsonElement(UISettings.serializer(), o)
        is ToolsSettings -> SelfSettings.parser.encodeToJsonElement(ToolsSettings.serializer(), o)
        is UpdateSettings -> SelfSettings.parser.encodeToJsonElement(UpdateSettings.serializer(), o)
        is JetBrainsAccountSettings -> SelfSettings.parser.encodeToJsonElement(JetBrainsAccountSettings.serializer(), o)
        else -> error(stringTable[10] + o::class.simpleName)
    }
}

fun MutableMap<String, JsonElement>.put(k: String, v: Int) { this[k] = JsonPrimitive(v) }

fun MutableMap<String, JsonElement>.put(k: String, s: String?) { this[k] = JsonPrimitive(s) }

fun MutableMap<String, JsonElement>.put(k: String, b: Boolean) { this[k] = JsonPrimitive(b) }

operator fun MutableMap<String, JsonElement>.set(k: String, v: Map<String, JsonElement>) { this[k] = json(v) }

fun MutableMap<String, JsonElement>.put(k: String, v: Map<String, JsonElement>) { this[k] = json(v) }

fun Instant.toISOString(): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(atZone(ZoneId.systemDefault()))

fun parseDateTime(str: String, zoneOffset: ZoneOffset = OffsetDateTime.now().offset): Instant {
    val p: TemporalAccessor = DateTimeFormatter.ISO_DATE_TIME.parse(str)
    return LocalDateTime.from(p).toInstant(zoneOffset)
}

fun Any?.toJsonNode(): JsonElement {
    return when (this) {
        is Iterable<*> -> jsonArray(this.map { it.toJsonNode() })
        is LinkedHashMap<*, *> -> {
            JsonObject(this.entries.map { (it.key as String) to it.value.toJsonNode() }.toMap())
        }
        is JsonElement -> this
        is String -> JsonPrimitive(this)
        is Int -> JsonPrimitive(this)
        is Long -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        null -> JsonNull
        else -> throw Exception(stringTable[0] + this.javaClass + stringTable[15])
    }
}

fun JsonElement?.toObject(): JsonObject = (this as? JsonObject) ?: JsonObject(emptyMap())

fun JsonElement?.toArray(): JsonArray = (this as? JsonArray) ?: jsonArray()

fun JsonElement?.toBool(fallback: Boolean = false): Boolean = this?.jsonPrimitive?.booleanOrNull ?: fallback

fun JsonElement?.toInt(fallback: Int = 0): Int = this?.jsonPrimitive?.intOrNull ?: fallback

fun JsonElement?.asString(fallback: String = ""): String = this?.jsonPrimitive?.contentOrNull ?: fallback

fun JsonElement?.asText(fallback: String = ""): String = this?.asString(fallback) ?: fallback

operator fun JsonElement?.get(vararg path: String): JsonElement? {
    var result = this
    for (s in path) {
        result = result?.jsonObject?.get(s)
    }
    return result
}

fun objectFromString(string: String): JsonObject = Jsonx.parseToJsonElement(string).jsonObject

fun parseJsonObject(buf: ByteArray, contextMoniker: String): JsonObject = Jsonx.parseToJsonElement(buf.inputStream().use {
    String(it.readAllBytes())
}).jsonObject
