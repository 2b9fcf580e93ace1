/*
 * Builds containers through one shared factory, turns Kotlin values and Instants into fN values,
 * and reads typed values from fN receivers that may be null. Builders such as arrayFrom,
 * arrayNodeOf and objectOf each start from a fresh factory result and add items in argument order.
 * Readers such as getInt, getString and getPath accept a null receiver and fall back to the given
 * default. Error messages take their prefixes from a string table that is decoded once when the
 * file loads.
 */
@file:JvmName("ItemUtils")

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

// Encoded string table, decoded once when the file is loaded.
private val strings: Array<String> = decodeStrings()

/**
 * Every builder and fallback in this file calls this one instance, so all new containers come from
 * it.
 */
val factory: dv = dv()

val mapper: Ij = Ij(Io.p.b().a(ignoreUnknownKeys = true))

/**
 * Adds values in iteration order. The default empty list yields an empty factory.e() result.
 */
fun arrayFrom(values: Iterable<fN> = emptyList()): fQ {
    val x = factory.e()
    for (v in values) {
        x.a(v)
    }
    return x
}

@JvmName("buildObject")
fun buildObject(block: fR.() -> Unit = {}): fR {
    val o = factory.d()
    // The block runs with the new object as receiver, so anything it sets is already in the
    // returned value.
    block(o)
    return o
}

@JvmName("arrayOf")
fun arrayNodeOf(vararg elements: fN): fQ {
    val x = factory.e()

    for (el in elements) {
        x.a(el)
    }
    return x
}

@JvmName("objectOf")
fun objectOf(vararg props: Pair<String, Any>): fR {
    val o = factory.d()
    props.forEach {
        val k = it.first
        val v = it.second
        // Cases are tried in order. An Instant is stored as ISO offset text in the system zone. A
        // List goes through toNode, so its elements may only be null, String or fR.
        when (v) {
            is String -> o.a(k, v)
            is Int -> o.a(k, v)
            is Long -> o.a(k, v)
            is Boolean -> o.a(k, v)
            is Instant -> o.a(k, DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(v.atZone(ZoneId.systemDefault())))
            is List<*> -> {
                o.c(k, arrayFrom(v.map { toNode(it) }))
            }
            is fN -> {
                o.a(k, v)
            }
            else -> {
                // Any other type, such as a Double or a Map, fails here, and the message ends with
                // that type's simple name.
                throw IllegalStateException("${strings[23]}${v::class.simpleName}")
            }
        }
    }
    return o
}

fun formatInstant(instant: Instant): String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))
}

/**
 * Any offset in the text is dropped and the current system offset is applied instead. For example,
 * 10:00+05:00 parsed on a machine at +01:00 becomes 09:00Z rather than 05:00Z.
 */
fun parseInstant(src: String): Instant {
    val temporalAccessor = DateTimeFormatter.ISO_DATE_TIME.parse(src)
    val localDateTime = LocalDateTime.from(temporalAccessor)
    val now = OffsetDateTime.now()
    return localDateTime.toInstant(now.offset)
}

fun arrayNodeOf(vararg elements: String): fQ {
    val x = factory.e()

    // Each string goes through toNode first, so the String case there handles every element.
    for (el in elements.map { toNode(it) }) {
        x.a(el)
    }
    return x
}

/**
 * Accepts only null, fR or String. Null maps to the shared fV.c, and any other type throws S
 * naming its class.
 */
fun toNode(value: Any?): fN {
    return when (value) {
        null -> fV.c
        is fR -> value
        is String -> f4.f(value)
        else -> throw S("${strings[17]}${value::class.java}${strings[3]}")
    }
}

@JvmName("asObject")
fun fN?.asObject(): fR {
    val obj = (this as? fR)
    return obj ?: factory.d()
}


@JvmName("asArray")
fun fN?.asArray(): fQ {
    val obj = (this as? fQ)
    return obj ?: factory.e()
}

/**
 * C() is applied to the asObject result, so a null receiver still produces a new object.
 */
fun fN?.toMutableObject(): fR {
    val objectNode = asObject()
    return objectNode.C()
}

fun fN?.toObject(): fR {
    val objectNode = asObject()
    return objectNode
}

fun fN?.toArray(): fQ {
    val objectNode = asArray()
    return objectNode
}

fun newObject(): fR {
    return factory.d()
}

fun fR.hasKey(key: String): Boolean {
    return d(key)
}

/**
 * A null receiver returns the default. Otherwise the default is passed to a(...) and used again if
 * that call returns null.
 */
fun fN?.getBoolean(default: Boolean = false): Boolean {
    return this?.a(default) ?: default
}

fun fN?.getInt(default: Int = 0): Int {
    return this.getIntOr(default)
}

/**
 * Widens the Int default, so getLong(5) on null gives 5L.
 */
fun fN?.getLong(default: Int): Long {
    return this.getLongOr(default.toLong())
}

fun fN?.getLongOr(default: Long = 0L): Long {
    return this?.a(default) ?: default
}

fun fN?.getString(default: String = ""): String {
    return this?.c(default) ?: default
}

fun fN?.getStringOr(default: String): String {
    return this?.c(default) ?: default
}

fun fN?.getBooleanOr(default: Boolean = false): Boolean {
    return this?.a(default) ?: default
}

fun fN?.getIntOr(default: Int = 0): Int {
    return this?.b(default) ?: default
}

/**
 * True for null, or when b() returns zero.
 */
fun fN?.isEmpty(): Boolean {
    return this == null || b() == 0
}

/**
 * Keys are looked up only while current is fR. Once a step gives null or a non-fR value, every
 * later step gives null. With no keys, the receiver comes back unchanged.
 */
fun fN?.getPath(vararg path: String): fN? {
    var current = this
    for (p in path) {
        current = (current as? fR)?.a(p)
    }
    return current
}

/**
 * Only a one-character chunk is changed here, by XOR with 0x3f, before xorString applies its own
 * keys.
 */
private fun toXorChars(data: String): CharArray {
    val x = data.toCharArray()
    if (x.size < 2) {
        x[0] = (x[0].toInt() xor 0x3f).toChar()
        return x
    }
    return x
}

/**
 * Each char is XORed with r combined with a key chosen by its position modulo 7. The result is
 * interned.
 */
private fun xorString(r: Int, c: CharArray): String {
    for (i in c.indices) {
        val k = when (i % 7) {
            0 -> 1
            1 -> 49
            2 -> 119
            3 -> 7
            4 -> 35
            5 -> 57
            else -> 63
        }
        c[i] = (c[i].toInt() xor (r xor k)).toChar()
    }
    return (String(c) as java.lang.String).intern()
}

/**
 * Fills the 27-slot table in two passes, each with its own seed and first chunk length. Each later
 * entry's length is read from the character before it, and the loop ends when the second pass
 * reaches the end of its text.
 */
private fun decodeStrings(): Array<String> {
    val table = Array(27) { "" }
    var count = 0
    var packed = ""
    var length = packed.length
    var chunk = 3
    var seed = 32
    var second = false
    var index = -1
    while (true) {
        index++
        table[count++] = xorString(seed, toXorChars(packed.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
            // every further entry is preceded by its length
            chunk = packed[index].toInt()
            continue
        }
        if (second) {
            break
        }
        second = true
        packed = ""
        length = packed.length
        chunk = 21
        seed = 53
        index = -1
    }
    return table
}
