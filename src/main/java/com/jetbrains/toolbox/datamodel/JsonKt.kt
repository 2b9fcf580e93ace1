/*
 * Builds and reads kotlinx.serialization JSON trees from plain Kotlin values. The json builders
 * turn key/value pairs into a JsonObject by mapping each value to a JsonElement by its runtime
 * type. toJsonNode does the same for single values and recurses into lists and maps. The
 * JsonElement? extensions read values back and fall back to defaults when a node is missing. Error
 * texts come from stringTable, which is filled during top-level initialization.
 */
package com.jetbrains.toolbox.datamodel

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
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

// Encoded message table, decoded once before the Json instances are created.
private val stringTable: Array<String?> = decodeStringTable()

/**
 * Lenient parser that skips unknown keys; objectFromString and parseJsonObject both parse through
 * it.
 */
val Jsonx: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Output configuration that writes properties equal to their defaults and indents the output;
 * unlike Jsonx it is not lenient.
 */
val JsonxPrettyPrinted: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}
/**
 * Turns the map's entries into pairs in iteration order, so all the builders share the private
 * Iterable version.
 */
fun json(m: Map<String, Any?>): JsonObject = json(m.entries.map { (k, v) -> k to v })

fun json(vararg items: Pair<String, Any?>): JsonObject = json(items.toList())

/**
 * Later duplicate keys replace earlier ones in toMap at the end, e.g. ("a" to 1, "a" to 2) yields
 * {"a":2}.
 */
private fun json(items: Iterable<Pair<String, Any?>>): JsonObject {
    val itemsM = items.map { (k, v) ->
        k to when (v) {
            is String -> {
                JsonPrimitive(v)
            }

            is Int -> {
                JsonPrimitive(v)
            }

            is Long -> {
                JsonPrimitive(v)
            }

            is Boolean -> {
                JsonPrimitive(v)
            }

            is Instant -> {
                // Instants are rendered with the JVM default zone's offset, so the same instant
                // gives different text under different zone settings.
                JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(v.atZone(ZoneId.systemDefault())))
            }

            is List<*> -> {
                // List items go through toJsonNode, so a nested map must be a LinkedHashMap with
                // String keys or the conversion throws.
                jsonArray(v.map { item -> item.toJsonNode() })
            }

            is LinkedHashMap<*, *> -> JsonObject(v.entries.associate(
                { (k, v) -> k as String to v.toJsonNode() }
            ))

            is JsonElement -> {
                // Already-built elements pass through unchanged, so callers can mix prebuilt nodes
                // with plain values.
                v
            }

            null -> {
                JsonNull
            }

            is ChannelSettings -> {
                // Settings types are encoded with SelfSettings.parser and their generated
                // serializers, so their shape follows that parser's configuration rather than
                // Jsonx's.
                SelfSettings.parser.encodeToJsonElement(ChannelSettings.serializer(), v)
            }

            is ProjectSettings -> {
                SelfSettings.parser.encodeToJsonElement(ProjectSettings.serializer(), v)
            }

            is InternalSettings -> {
                SelfSettings.parser.encodeToJsonElement(InternalSettings.serializer(), v)
            }

            is OrderingSettings -> {
                SelfSettings.parser.encodeToJsonElement(OrderingSettings.serializer(), v)
            }

            is PrivacyPolicySettings -> {
                SelfSettings.parser.encodeToJsonElement(PrivacyPolicySettings.serializer(), v)
            }

            is ProxySettings -> {
                SelfSettings.parser.encodeToJsonElement(ProxySettings.serializer(), v)
            }

            is ShellScriptsSettings -> {
                SelfSettings.parser.encodeToJsonElement(ShellScriptsSettings.serializer(), v)
            }

            is StatisticsSettings -> {
                SelfSettings.parser.encodeToJsonElement(StatisticsSettings.serializer(), v)
            }

            is NetworkSettings -> {
                SelfSettings.parser.encodeToJsonElement(NetworkSettings.serializer(), v)
            }

            is UISettings -> {
                SelfSettings.parser.encodeToJsonElement(UISettings.serializer(), v)
            }

            is ToolsSettings -> {
                SelfSettings.parser.encodeToJsonElement(ToolsSettings.serializer(), v)
            }

            is UpdateSettings -> {
                SelfSettings.parser.encodeToJsonElement(UpdateSettings.serializer(), v)
            }

            is JetBrainsAccountSettings -> {
                SelfSettings.parser.encodeToJsonElement(JetBrainsAccountSettings.serializer(), v)
            }

            else -> {
                // Any other type fails with an IllegalStateException whose message ends with the
                // class's simple name; v cannot be null here because null matched above.
                error(
                    stringTable[3] + v!!::class.simpleName
                )
            }
        }
    }
    return JsonObject(itemsM.toMap())
}

fun MutableMap<String, JsonElement>.put(k: String, v: Int) {
    put(k, JsonPrimitive(v))
}

fun MutableMap<String, JsonElement>.put(k: String, s: String?) {
    put(k, JsonPrimitive(s))
}

fun MutableMap<String, JsonElement>.put(k: String, b: Boolean) {
    put(k, JsonPrimitive(b))
}

/**
 * Lets m["k"] = otherMap nest a map as a JsonObject; its JsonElement values pass through json's
 * JsonElement branch untouched.
 */
operator fun MutableMap<String, JsonElement>.set(k: String, v: Map<String, JsonElement>) {
    put(k, json(v))
}

fun MutableMap<String, JsonElement>.put(k: String, v: Map<String, JsonElement>) {
    put(k, json(v))
}

/**
 * Uses the same formatting and default-zone offset as the Instant branch of json.
 */
fun Instant.toISOString() = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(atZone(ZoneId.systemDefault()))

/**
 * LocalDateTime.from keeps only the local date and time, so any offset in the text is dropped and
 * zoneOffset is applied instead; the default is the offset in effect now, not at the parsed
 * moment.
 */
fun parseDateTime(str: String, zoneOffset: ZoneOffset = OffsetDateTime.now().offset): Instant {
    return LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(str)).toInstant(zoneOffset)
}

fun jsonArray(nodes: Iterable<JsonElement> = emptyList()): JsonArray = JsonArray(nodes.toList())
fun jsonArray(vararg nodes: JsonElement): JsonArray = JsonArray(nodes.toList())
/**
 * Each string becomes a string primitive, e.g. jsonArray("a", "b") gives ["a","b"].
 */
fun jsonArray(vararg stringNodes: String): JsonArray = JsonArray(stringNodes.map(::JsonPrimitive))

/**
 * Unlike json, this accepts any Iterable but rejects Instant and the settings types, which fall
 * through to the exception.
 */
fun Any?.toJsonNode(): JsonElement {
    return when (this) {
        null -> {
            return JsonNull
        }

        is JsonObject -> this
        is String -> JsonPrimitive(this)
        is Int -> JsonPrimitive(this)
        is Long -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is JsonPrimitive -> this
        is Iterable<*> -> jsonArray(map(Any?::toJsonNode))
        is LinkedHashMap<*, *> -> {
            // Keys are cast to String, so a map with any other key type fails with
            // ClassCastException.
            JsonObject(this.entries.associate({ (k, v) ->
                k as String to v.toJsonNode()
            } ))
        }

        else -> throw Exception(stringTable[18] + javaClass + stringTable[6])
    }
}

/**
 * Null, arrays and primitives all yield an empty object, so callers can chain reads without null
 * checks.
 */
fun JsonElement?.toObject(): JsonObject {
    return this as? JsonObject ?: JsonObject(emptyMap())
}

fun JsonElement?.toArray(): JsonArray {
    return this as? JsonArray ?: jsonArray()
}

/**
 * The default covers null, JsonNull and text that is not a boolean; an object or array makes
 * jsonPrimitive throw.
 */
fun JsonElement?.toBool(default: Boolean = false): Boolean = this?.jsonPrimitive?.booleanOrNull ?: default
/**
 * Values that are not an integer in Int range give the default instead of throwing.
 */
fun JsonElement?.toInt(default: Int = 0): Int = this?.jsonPrimitive?.intOrNull ?: default
/**
 * contentOrNull is null only for JsonNull, so a string or number yields its raw text.
 */
fun JsonElement?.asString(default: String = ""): String {
    return this?.jsonPrimitive?.contentOrNull ?: default
}

/**
 * Gives the same result as asString; the early return only short-circuits null.
 */
fun JsonElement?.asText(default: String = ""): String {
    val element = this ?: return default
    return element.asString(default)
}

/**
 * Walks the keys in order, e.g. node["a", "b"] reads a.b. A missing key yields null for the rest
 * of the path, but a non-object node along the way throws from jsonObject. An empty path returns
 * the node itself.
 */
operator fun JsonElement?.get(vararg path: String): JsonElement? = path.fold(this) { node, part ->
    node?.jsonObject?.get(part)
}

/**
 * Throws if the text is not JSON or its top level is not an object.
 */
fun objectFromString(string: String): JsonObject {
    return Jsonx.parseToJsonElement(string).jsonObject
}

/**
 * The bytes are decoded as UTF-8 and parsed with Jsonx.
 */
fun parseJsonObject(buf: ByteArray, contextMoniker: String) = buf.inputStream().use { stream ->
    Jsonx.parseToJsonElement(stream.readAllBytes().toString(Charsets.UTF_8)).jsonObject
}

// Reads the encoded data in length-prefixed chunks; the second part uses another key.
private fun decodeStringTable(): Array<String?> {
    // Each decoded chunk fills the next slot of this 24-slot table.
    val table = arrayOfNulls<String>(24)
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = '2'.code
    var pos = -1
    var key = 32
    var lastPart = false
    // Each pass decodes the chunk starting at pos + 1, and the character right after it gives the
    // next chunk's length. When the data runs out, the loop switches once to the second part with
    // its own key and first length, and returns when that part ends too.
    while (true) {
        pos++
        table[index++] = xorChunk(key, unmaskChunk(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
            chunkLength = data[pos].code
            continue
        }
        if (lastPart) {
            return table
        }
        data = ""
        length = data.length
        chunkLength = 3
        pos = -1
        key = 82
        lastPart = true
    }
}

/**
 * Only a one-character chunk gets an extra XOR on its single character; longer chunks are returned
 * unchanged.
 */
private fun unmaskChunk(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2a).toChar()
    }
    return chars
}

/**
 * XORs each character with the key combined with a mask that repeats every seven positions;
 * interning makes equal decoded strings share one instance.
 */
private fun xorChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 100
            1 -> 100
            2 -> 20
            3 -> 71
            4 -> 66
            5 -> 125
            else -> 42
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
