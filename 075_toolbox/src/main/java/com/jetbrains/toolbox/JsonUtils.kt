package com.jetbrains.toolbox

import b.b.c.Ij
import b.b.c.Io
import com.a.a.b.S
import com.a.a.c.dv
import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.a.a.c.j.fV
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * JSON manipulation utilities.
 */

// Encoded message table, decoded when the file is loaded
private val strings: Array<String?> = decodeStrings()

// JSON factory and config
private val jsonConfig: Ij = Ij(Io.p.b().a(ignoreUnknownKeys = true))
private val jsonFactory: dv = dv()

// ==================== Creation Functions ====================

/**
 * Create a new JSON object.
 */
fun buildObject(builder: fR.() -> Unit = {}): fR {
    return jsonFactory.d().apply(builder)
}

/**
 * Create a JSON object from key-value pairs.
 */
fun objectOf(vararg pairs: Pair<String, Any>): fR = jsonFactory.d().apply {
    pairs.forEach { (key, value) ->
        when (value) {
            is String -> a(key, value)
            is Long -> a(key, value)
            is Int -> a(key, value)
            is Boolean -> a(key, value)
            is Instant -> a(key, formatInstant(value))
            is fN -> a(key, value)
            is List<*> -> c(key, arrayFrom(value.map { toElement(it) }))
            else -> throw IllegalStateException("${strings[23]}${value::class.simpleName}")
        }
    }
}

// ==================== Array Functions ====================

/**
 * Create a JSON array from elements.
 */
fun arrayOfElements(vararg elements: fN): fQ = jsonFactory.e().apply {
    elements.forEach { a(it) }
}

/**
 * Create a JSON array from strings.
 */
fun arrayOfStrings(vararg items: String): fQ =
    arrayFrom(items.map { toElement(it) })

/**
 * Create a JSON array from elements.
 */
fun arrayFrom(elements: Iterable<fN> = emptyList()): fQ = jsonFactory.e().apply {
    elements.forEach { a(it) }
}

// ==================== Type Conversion Functions ====================

/**
 * Convert a Kotlin object to a JSON element (node).
 */
fun toElement(value: Any?): fN = when (value) {
    null -> fV.c
    is String -> f4.f(value)
    is fR -> value
    else -> throw S("${strings[18]}${value::class.java}${strings[16]}")
}

/**
 * Convert a JSON element (node) to a JSON object.
 * Returns an empty object if node is not an object.
 */
fun toObject(node: fN?): fR = node as? fR ?: jsonFactory.d()

/**
 * Convert a JSON element (node) to a JSON array.
 * Returns an empty array if node is not an array.
 */
fun toArray(node: fN?): fQ = node as? fQ ?: jsonFactory.e()

/**
 * Create a new empty JSON object.
 */
fun emptyObject(): fR = buildObject { }

// ==================== Query and Extraction Functions ====================

/**
 * Read a boolean field with default value.
 */
fun fN?.readBoolean(default: Boolean = false): Boolean = this?.a(default) ?: default

/**
 * Read an integer field with default value.
 */
fun fN?.readInt(default: Int = 0): Int = getInt(default)

/**
 * Read a long field with default value.
 */
fun fN?.readLong(default: Long = 0L): Long = this?.a(default) ?: default

/**
 * Read a string field with default value.
 */
fun fN?.readString(default: String = ""): String = this?.c(default) ?: default

/**
 * Get a boolean field or default value.
 */
fun fN?.getBoolean(default: Boolean = false): Boolean {
    return this?.a(default) ?: default
}

/**
 * Get an integer field or default value.
 */
fun fN?.getInt(default: Int = 0): Int {
    return this?.b(default) ?: default
}

/**
 * Get a long field or default value.
 */
fun fN?.getLong(default: Int): Long {
    return readLong(default.toLong())
}

/**
 * Get a string field or default value.
 */
fun fN?.getString(default: String): String {
    return this?.c(default) ?: default
}

/**
 * Check if a JSON object has a specific key.
 */
fun fR.hasKey(key: String): Boolean = d(key)

/**
 * Navigate a nested path of object keys.
 * Returns null if any part of the path doesn't exist.
 */
fun fN?.navigate(vararg path: String): fN? {
    var current = this
    for (key in path) {
        current = (current as? fR)?.a(key)
    }
    return current
}

// ==================== Instant Serialization Functions ====================

/**
 * Format an Instant as ISO 8601 string in the system timezone.
 */
fun formatInstant(instant: Instant): String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME
        .format(instant.atZone(ZoneId.systemDefault()))
}

/**
 * Parse an ISO 8601 string to Instant.
 * Any offset in the string is ignored; the current system offset is applied.
 */
fun parseInstant(dateString: String): Instant {
    val localDateTime = LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(dateString))
    val offset = OffsetDateTime.now().offset
    return localDateTime.toInstant(offset)
}

// ==================== Utility Functions ====================

/**
 * Get the underlying config object.
 */
fun getConfig(): Ij = jsonConfig

/**
 * Get the JSON factory.
 */
fun getFactory(): dv = jsonFactory

/**
 * Get a deep copy of the node as a JSON object (empty object if node is not an object).
 */
fun fN?.toMutableObject(): fR {
    return toObject(this).C()
}

/**
 * Get a JSON object or empty object.
 */
fun fN?.toObjectOrEmpty(): fR {
    return toObject(this)
}

/**
 * Get a JSON array or empty array.
 */
fun fN?.toArrayOrEmpty(): fQ {
    return toArray(this)
}

/**
 * Check if node is null or empty (for arrays and objects).
 */
fun fN?.isNullOrEmpty(): Boolean {
    return this == null || this.b() == 0
}

// ==================== Message Table ====================

// Each entry is prefixed by its length; the two parts use different keys.
private fun decodeStrings(): Array<String?> {
    val table = arrayOfNulls<String>(27)
    var index = 0
    var data = ""
    var chunkLength = '\u0007'.code
    var key = 40
    var position = -1
    var secondPart = false
    while (true) {
        position++
        table[index++] = decodeChars(key, prepareChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < data.length) {
            chunkLength = data[position].code
            continue
        }
        if (secondPart) {
            break
        }
        data = ""
        chunkLength = '\u0016'.code
        key = 33
        position = -1
        secondPart = true
    }
    return table
}

private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x50).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 20
            1 -> 120
            2 -> 67
            3 -> 62
            4 -> 125
            5 -> 1
            else -> 80
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
