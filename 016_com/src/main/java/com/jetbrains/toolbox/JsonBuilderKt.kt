/*
 * Wraps jsonFactory and the values its d() and e() produce in Kotlin helpers. Builders fill a
 * fresh d() result from a lambda, vararg pairs or node lists, and null-tolerant readers walk
 * nested keys and fall back to defaults when a node is missing. Instants are written with the
 * system default zone and read back with the current offset, so a round trip matches only while
 * both offsets agree. Error messages use the strings table, which is filled once when the file's
 * class initializes.
 */
package com.jetbrains.toolbox

import b.b.c.Ik
import b.b.c.Ip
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
 * Only indices 16, 25 and 26 are read below, as message fragments.
 */
private val strings: Array<String?> = decodeStrings()

val jsonFactory: dv = dv()

val json: Ik = Ik(Ip.p.b().a(ignoreUnknownKeys = true))

// Decodes the string table from two length-prefixed segments, each with its own key.
private fun decodeStrings(): Array<String?> {
    val decoded = arrayOfNulls<String>(27)
    var count = 0
    var encoded = ""
    // The first segment starts with piece length 22 and key 59; after each piece, the next length
    // is read from the character that follows it.
    var pieceLength = '\u0016'.code
    var key = 59
    var index = -1
    var secondSegment = false

    while (true) {
        index++
        decoded[count++] = decodeChars(key, toCipherChars(encoded.substring(index, index + pieceLength)))
        index += pieceLength
        if (index < encoded.length) {
            pieceLength = encoded[index].code
            continue
        }
        // When the first segment runs out, the loop switches once to a second segment with piece
        // length 15 and key 4, then stops after it.
        if (secondSegment) {
            break
        }
        secondSegment = true
        encoded = ""
        pieceLength = '\u000f'.code
        key = 4
        index = -1
    }

    return decoded
}

private fun toCipherChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character pieces get an extra xor with 0x56 before decodeChars applies the shared
    // mask.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven positions; position 9, for example, uses 9 % 7 = 2, so mask
        // 118, xored with the segment key.
        val mask = when (i % 7) {
            0 -> 41
            1 -> 42
            2 -> 118
            3 -> 110
            4 -> 87
            5 -> 23
            else -> 86
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern() makes equal decoded entries share one instance.
    return String(chars).intern()
}

/**
 * The block changes the new value before it is returned; the default block leaves it as created.
 */
fun buildObject(block: (fR) -> Unit = {}): fR {
    val obj = jsonFactory.d()
    block(obj)
    return obj
}

fun objectOf(vararg pairs: Pair<String, Any>): fR {
    val obj = jsonFactory.d()
    // Instants are stored as offset text, and list elements go through toJsonElement, so only
    // null, fR or String elements are accepted. Any other value type throws with its simple class
    // name.
    pairs.forEach { (name, value) ->
        when(value) {
            is String -> obj.a(name, value)
            is Int -> obj.a(name, value)
            is Long -> obj.a(name, value)
            is Boolean -> obj.a(name, value)
            is Instant -> obj.a(name, DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.atZone(ZoneId.systemDefault())))
            is List<*> -> obj.c(name, toJsonArray(value.map { it.toJsonElement() }))
            is fN -> obj.a(name, value)
            else -> throw IllegalStateException("${strings[26]}${value::class.simpleName}")
        }
    }

    return obj
}

fun Instant.formatISO(): String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(atZone(ZoneId.systemDefault()))
}

/**
 * LocalDateTime.from drops any offset in the text and the offset now in effect is applied instead;
 * input without a time part fails there.
 */
fun String.parseFormatISO(): Instant {
    return DateTimeFormatter.ISO_DATE_TIME.parse(this).let {
        LocalDateTime.from(it)
    }.toInstant(OffsetDateTime.now().offset)
}

fun toJsonArray(nodes: Iterable<fN> = emptyList()): fQ {
    val array = jsonFactory.e()
    nodes.forEach {
        array.a(it)
    }

    return array
}

fun arrayOf(vararg nodes: fN): fQ {
    val array = jsonFactory.e()
    nodes.forEach {
        array.a(it)
    }

    return array
}

fun toJsonArray(vararg values: String): fQ {
    val array = jsonFactory.e()
    values.map { it.toJsonElement() }.forEach {
        array.a(it)
    }

    return array
}

/**
 * Only null, fR and String are accepted; null maps to fV.c, and anything else, numbers included,
 * throws S.
 */
fun Any?.toJsonElement(): fN {
    return when (this) {
        null -> fV.c
        is fR -> this
        is String -> {
            f4.f(this)
        }
        else -> throw S("${strings[25]}${this.javaClass}${strings[16]}")
    }
}

fun newObject(): fR {
    return jsonFactory.d()
}

/**
 * Null or a receiver that is not an fR yields a new value from jsonFactory.d() instead of failing.
 */
fun fN?.asObjectOrNew(): fR {
    return this as? fR ?: jsonFactory.d()
}

fun fN?.asArrayOrNew(): fQ {
    return this as? fQ ?: jsonFactory.e()
}

/**
 * B() is called on that result, so a null or non-fR receiver gives B() of a fresh value.
 */
fun fN?.asObjectCopy(): fR {
    return asObjectOrNew().B()
}

fun fN?.asObject(): fR {
    return asObjectOrNew()
}

fun fN?.asArray(): fQ {
    return asArrayOrNew()
}

fun fN?.isEmpty(): Boolean {
    return this == null || b() == 0
}

infix operator fun fR.contains(key: String): Boolean {
    return d(key)
}

fun fN?.getBoolean(defaultValue: Boolean = false): Boolean {
    return this?.a(defaultValue) ?: defaultValue
}

fun fN?.getInt(defaultValue: Int = 0): Int {
    return getIntOrDefault(defaultValue)
}

/**
 * The Int default is widened to Long before the lookup.
 */
fun fN?.getLong(defaultValue: Int): Long {
    return getLongOrDefault(defaultValue.toLong())
}

fun fN?.getLongOrDefault(defaultValue: Long = 0): Long {
    return this?.a(defaultValue) ?: defaultValue
}

fun fN?.getString(defaultValue: String = ""): String {
    return this?.c(defaultValue) ?: defaultValue
}

fun fN?.getStringOrDefault(defaultValue: String): String {
    return this?.c(defaultValue) ?: defaultValue
}

/**
 * Each key steps one level down through a(key); once a step meets null or a value that is not an
 * fR, the remaining keys give null. With no keys, the receiver itself is returned.
 */
operator fun fN?.get(vararg keys: String): fN? {
    return keys.fold(this) { acc, key ->
        (acc as? fR)?.a(key)
    }
}

fun fN?.getBooleanOrDefault(defaultValue: Boolean = false): Boolean {
    return this?.a(defaultValue) ?: defaultValue
}

/**
 * A non-null receiver delegates to b(defaultValue).
 */
fun fN?.getIntOrDefault(defaultValue: Int = 0): Int {
    return if (this != null) {
        b(defaultValue)
    } else {
        defaultValue
    }
}
