/*
 * Builds values from one shared factory, converts plain Kotlin values (strings, numbers, booleans,
 * instants, lists) before storing them, and reads them back through null-tolerant getters that
 * fall back to a default. Instants are stored as ISO offset date-time text in the system zone, and
 * parseInstant reads such text back. A string table is computed once when the file loads, and some
 * of its entries prefix the error messages. Every builder here takes new instances from the same
 * factory, which getFactory also exposes.
 */
package com.jetbrains.toolbox

import b.b.c.Il
import b.b.c.Iq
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

private val factory: dv = dv()
// copies the default configuration, overriding only its second setting
private val serializer: Il = Il(Iq.a(Iq.p.b(), false, true, false, false, false, false, false, null, false, null, null, 2045, null), null, 2, null)
/**
 * Filled once by decodeStrings; objectOf and toElement read entries 23, 13 and 26 from it.
 */
private val strings: Array<String?> = decodeStrings()

// Each encoded block is a run of segments; every segment after the first is prefixed by its length.
private fun decodeStrings(): Array<String?> {
    // The count index runs on across both blocks, so the second block's entries follow the first's
    // in one array.
    val result = arrayOfNulls<String>(27)
    var count = 0
    for ((blob, firstLength, key) in listOf(Triple("", 21, 56), Triple("", 17, 107))) {
        var length = firstLength
        var index = 0
        while (true) {
            // Each segment of a block is decoded with that block's key.
            result[count++] = decodeString(key, prepareChars(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) break
            // The character at the current index holds the next segment's length; the index then
            // moves past that prefix character.
            length = blob[index].code
            index++
        }
    }
    return result
}

private fun prepareChars(s: String): CharArray {
    val arr = s.toCharArray()

    // Single-character segments get an extra XOR with 0x21 before the keyed pass in decodeString.
    if (arr.size < 2) {
        val ch = arr[0]
        arr[0] = (ch.code xor 0x21).toChar()
    }

    return arr
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every 7 positions and is combined with the block key.
        val mask =
            key xor when (i % 7) {
                0 -> 14
                1 -> 108
                2 -> 50
                3 -> 109
                4 -> 69
                5 -> 91
                else -> 33
            }
        chars[i] = (chars[i].code xor mask).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

/**
 * The block gets the new instance before it is returned; the default block leaves it unchanged.
 */
fun buildObject(block: (fR) -> Unit = {}): fR {
    val result = factory.d()
    block(result)
    return result
}

fun objectOf(vararg pairs: Pair<String, Any>): fR {
    val result = factory.d()

    for (pair in pairs) {
        val key = pair.first
        val value = pair.second

        when (value) {
            is String -> result.a(key, value)
            is Int -> result.a(key, value)
            is Long -> result.a(key, value)
            is Boolean -> result.a(key, value)
            is Instant -> result.a(key, DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.atZone(ZoneId.systemDefault())))
            is List<*> -> {
                // List elements go through toElement, so only null, String or fR elements are
                // accepted.
                val arr = value.map {
                    toElement(it)
                }
                result.c(key, arrayFrom(arr))
            }

            is fN -> result.a(key, value)
            else -> error("${strings[23]}${value::class.simpleName}")
        }
    }

    return result
}

inline fun formatInstant(instant: Instant): String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))
}

/**
 * The parsed text becomes a LocalDateTime, so an offset in the input is dropped; the offset
 * applied is the system default offset at the moment of the call.
 */
fun parseInstant(s: String): Instant {
    return LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(s))
        .toInstant(OffsetDateTime.now().getOffset())
}

fun arrayFrom(iterable: Iterable<fN> = emptyList()): fQ {
    val arr = factory.e()
    for (item in iterable) {
        arr.a(item)
    }
    return arr
}

fun arrayOf(vararg elements: fN): fQ {
    val arr = factory.e()
    for (element in elements) {
        arr.a(element)
    }
    return arr
}

fun arrayOfStrings(vararg elements: String): fQ {
    val arr = factory.e()
    for (elem in elements.map { toElement(it) }) {
        arr.a(elem)
    }
    return arr
}


/**
 * null becomes fV.c and an fR passes through unchanged; any other type throws S.
 */
fun toElement(value: Any?): fN {
    return when (value) {
        null -> fV.c
        is String -> f4.e(value)
        is fR -> value
        else -> throw S("${strings[13]}${value.javaClass}${strings[26]}")
    }
}

/**
 * A null or non-fR input gives a new empty instance, so the result is never null.
 */
fun toObject(value: fN?): fR {
    return value as? fR ?: factory.d()
}

fun toArray(value: fN?): fQ {
    return value as? fQ ?: factory.e()
}

fun requireObject(value: fN?): fR {
    return toObject(value).C()
}


fun fN?.asObject(): fR = toObject(this)

fun fN?.asArray(): fQ = toArray(this)

fun newObject(): fR {
    return factory.d()
}

fun containsKey(obj: fR, key: String): Boolean {
    return obj.c(key)
}

/**
 * Like the getters below, this returns the default when the receiver is null and otherwise passes
 * the default on to the value's own accessor.
 */
fun fN?.getBoolean(default: Boolean = false): Boolean {
    return this?.a(default) ?: default
}

fun fN?.getInt(default: Int = 0): Int {
    return this.getIntValue(default)
}

fun fN?.getLong(default: Long = 0): Long {
    return this?.a(default) ?: default
}

fun fN?.getString(default: String = ""): String {
    return this?.b(default) ?: default
}

fun fN?.getStringSafe(default: String): String {
    return this?.b(default) ?: default
}

fun fN?.getBooleanValue(default: Boolean = false): Boolean {
    return this?.a(default) ?: default
}

fun fN?.getLongFromInt(default: Int): Long {
    return this.getLong(default.toLong())
}

fun fN?.getIntValue(default: Int = 0): Int {
    return this?.b(default) ?: default
}


/**
 * True for null or when b() returns 0.
 */
fun fN?.isNullOrEmpty(): Boolean {
    return this == null || this.b() == 0
}


/**
 * If an intermediate value is not an fR, the result becomes null and stays null; an empty path
 * returns the receiver itself.
 */
fun fN?.findByPath(vararg path: String): fN? {
    var current: fN? = this
    for (key in path) {
        current = (current as? fR)?.a(key)
    }
    return current
}


val getSerializer: Il
    get() = serializer
val getFactory: dv
    get() = factory
