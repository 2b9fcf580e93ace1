package com.jetbrains.toolbox

import com.vendor.json.core.JsonException
import com.vendor.json.tree.ConfigNode
import com.vendor.json.tree.nodes.ConfigDocument
import com.vendor.json.tree.nodes.JsonArray
import com.vendor.json.tree.nodes.JsonNull
import com.vendor.json.tree.nodes.SettingsFactory
import com.vendor.json.tree.JsonFactory
import shaded.serialization.json.JsonConfig
import shaded.serialization.json.JsonContext

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Two blocks of length-prefixed encoded strings, each decoded with its own key
private val strings: Array<String?> = arrayOfNulls<String>(27).also { decoded ->
  val count = decodeBlock("", 20, 87, decoded, 0)
  decodeBlock("", 4, 58, decoded, count)
}

val factory = JsonFactory()

private val context = JsonContext(JsonConfig.Default.create())

/**
 * Constructs a JSON object by applying the provided [block] to a new [ConfigDocument] instance and returns the resulting object.
 *
 * @param block Function that configures the [ConfigDocument].
 * @return The constructed JSON object.
 */
fun buildObject(block: ConfigDocument.() -> Unit = {}): ConfigDocument {
  return factory.newObject().apply(block)
}

fun newObject(): ConfigDocument = factory.newObject()

fun objectOf(vararg entries: Pair<String, Any>): ConfigDocument {
  return factory.newObject().apply {
    entries.forEach { (key, value) ->
      when (value) {
        is String -> set(key, value)
        is Int -> set(key, value)
        is Long -> set(key, value)
        is Boolean -> set(key, value)
        is Instant -> set(key, formatInstant(value))
        is List<*> -> putNode(key, arrayOf(value.map { it.toJsonElement() }))
        is ConfigNode -> set(key, value)
        else ->
          error(strings[17] + value::class.simpleName)
      }
    }
  }
}

/**
 * Formats the given [Instant] as an ISO-8601 date-time string using the system's default time zone.
 *
 * @param instant The instant in time to format.
 * @return The ISO-8601 formatted date-time string.
 */
fun formatInstant(instant: Instant): String =
  instant
    .atZone(ZoneId.systemDefault())
    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * Parses an ISO-8601 date-time string and converts it to an [Instant] using the system's current time zone offset.
 *
 * @param value ISO-8601 date-time string to parse.
 * @return Corresponding [Instant] representation.
 * @throws java.time.format.DateTimeParseException If [value] is not a valid ISO-8601 date-time string.
 */
fun parseInstant(value: String): Instant =
  LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(value))
    .toInstant(OffsetDateTime.now().offset)

fun arrayOf(values: Iterable<ConfigNode> = emptyList()): JsonArray {
  return factory.newArray().apply {
    values.forEach { add(it) }
  }
}

fun arrayOfValues(vararg values: ConfigNode): JsonArray {
  return factory.newArray().apply { values.forEach { add(it) } }
}

fun arrayOfStrings(vararg values: String): JsonArray {
  return factory.newArray().apply {
    values.map { it.toJsonElement() }.forEach { add(it) }
  }
}

fun Any?.toJsonElement(): ConfigNode =
  when (this) {
    null -> JsonNull.INSTANCE
    is ConfigDocument -> this
    is String -> SettingsFactory.of(this)
    else -> throw JsonException(strings[3] + this::class.java + strings[19])
  }

fun ConfigNode?.asObjectOrEmpty(): ConfigDocument = this as? ConfigDocument ?: factory.newObject()

fun ConfigNode?.asArrayOrEmpty(): JsonArray = this as? JsonArray ?: factory.newArray()

fun ConfigNode?.asObjectCopy(): ConfigDocument = asObjectOrEmpty().deepCopy()

fun ConfigDocument.hasKey(key: String): Boolean = contains(key)

fun ConfigNode?.getPath(vararg path: String): ConfigNode? {
  var current: ConfigNode? = this
  for (segment in path) {
    current = (current as? ConfigDocument)?.get(segment)
  }
  return current
}

fun ConfigNode?.isNullOrEmpty(): Boolean = this == null || this.size() == 0

fun ConfigNode?.asBooleanOrDefault(defaultValue: Boolean = false): Boolean =
  this?.asBoolean(defaultValue) ?: defaultValue

fun ConfigNode?.booleanOr(defaultValue: Boolean = false): Boolean =
  this?.asBoolean(defaultValue) ?: defaultValue

fun ConfigNode?.asIntOrDefault(defaultValue: Int = 0): Int =
  this?.asInt(defaultValue) ?: defaultValue

fun ConfigNode?.intOr(defaultValue: Int = 0): Int = asIntOrDefault(defaultValue)

fun ConfigNode?.asLongOrDefault(defaultValue: Long = 0L): Long =
  this?.asLong(defaultValue) ?: defaultValue

fun ConfigNode?.longOr(defaultValue: Int): Long = asLongOrDefault(defaultValue.toLong())

fun ConfigNode?.asStringOrDefault(defaultValue: String): String =
  this?.getString(defaultValue) ?: defaultValue

fun ConfigNode?.stringOr(defaultValue: String = ""): String =
  this?.getString(defaultValue) ?: defaultValue

fun ConfigNode?.asObjectOrDefault(): ConfigDocument = this.asObjectOrEmpty()

fun ConfigNode?.asArrayOrDefault(): JsonArray = this.asArrayOrEmpty()

// Each entry after the first is preceded by a char holding its length
private fun decodeBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var index = -1
    while (true) {
        index++
        target[count++] = data.substring(index, index + length).decode(key)
        index += length
        if (index >= data.length) {
            return count
        }
        length = data[index].code
    }
}

private fun String.decode(key: Int): String {
    val chars = this.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 7).toChar()
    }
    for (i in chars.indices) {
        val t = when (i % 7) { 0 -> 4; 1 -> 3;
            2 -> 70; 3 -> 79;
            4 -> 117; 5 -> 45;
            else -> 7 }
        chars[i] = (chars[i].code xor (key xor t)).toChar()
    }
    return String(chars).intern()
}
