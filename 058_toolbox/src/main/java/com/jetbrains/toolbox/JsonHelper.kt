/*
 * Builds and reads tree values through the shared factory: builders take new containers from
 * factory.d() and factory.e() and fill them, while readers accept a possibly null fN and fall back
 * to a default or a new container instead of failing. createObject and createStringArray route
 * their values through toElement and createArray, so they share its limits on accepted types.
 * formatInstant and createObject write an Instant as an ISO offset date-time in the system default
 * zone, and parseInstant reads one back. Error texts come from the strings table, which
 * decodeStrings fills once when the file's properties are initialized.
 */
@file:JvmName("JsonHelper")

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
 * Every builder and fallback here draws from this one instance: d() supplies the fR values and e()
 * the fQ values.
 */
val factory = dv()
val config = Ij(Io.p.b().a(ignoreUnknownKeys = true))

fun buildObject(setup: fR.() -> Unit = {}): fR {
	val result = factory.d()
	setup.invoke(result)
	return result
}

fun newObject(): fR = factory.d()

/**
 * Creates a [fR]
 */
fun createObject(vararg entries: Pair<String, Any>): fR {
	val objectNode = factory.d()
	for (entry in entries) {
		val key = entry.first
		// Each value is matched on its runtime type. Any fN not caught by an earlier branch lands
		// in the fN branch, and any other type fails through error() with strings[2] followed by
		// the simple class name.
		when (val value = entry.second) {
			is String -> objectNode.a(key, value)
			is Int -> objectNode.a(key, value)
			is Long -> objectNode.a(key, value)
			is Boolean -> objectNode.a(key, value)
			is Instant -> objectNode.a(key, DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value.atZone(ZoneId.systemDefault())))
			is List<*> -> {
				// Each element goes through toElement, so a list holding anything other than null,
				// fR or String throws S before anything is stored under key.
				objectNode.c(key, createArray(value.map { toElement(it) }))
			}

			is fN -> objectNode.a(key, value)
			else -> error(strings[2] + value::class.simpleName)
		}
	}
	return objectNode
}

private val strings: Array<String?> = decodeStrings()

fun formatInstant(instant: Instant) =
	DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))

/**
 * Only the local date and time are kept from the parsed text, and then the offset the system zone
 * has right now is applied. For example, 10:00 read while the zone is at +02:00 gives 08:00 UTC.
 */
fun parseInstant(s: String) =
	LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(s))
		.toInstant(OffsetDateTime.now().offset)

fun createArray(iterable: Iterable<fN> = emptyList()): fQ {
	val result = factory.e()
	// Elements are added in iteration order. The default empty iterable yields an unfilled value
	// from e().
	iterable.forEach { result.a(it) }
	return result
}

fun createArray(vararg iterable: fN): fQ {
	val result = factory.e()
	iterable.forEach { result.a(it) }
	return result
}

fun createStringArray(vararg sequence: String): fQ {
	val result = factory.e()
	sequence.map { toElement(it) }.forEach { result.a(it) }
	return result
}

fun toElement(value: Any?): fN {
	return when (value) {
		// null maps to fV.c, and an fR is returned unchanged. A String is wrapped by f4.f, and
		// anything else throws S built from strings[23] and strings[13].
		null -> fV.c
		is fR -> value
		is String -> f4.f(value)
		else -> throw S(strings[23] + value.javaClass + strings[13])
	}
}

fun asObject(element: fN?): fR {
	// The result is never null: for null or non-fR input it is a new value from factory.d(), and
	// that value is not attached to anything.
	return element as? fR ?: factory.d()
}

fun asArray(objectNode: fN?): fQ {
	return objectNode as? fQ ?: factory.e()
}

fun getObject(objectNode: fN?): fR {
	return asObject(objectNode).C()
}

fun castObject(objectNode: fN?): fR {
	return asObject(objectNode)
}

fun castArray(objectNode: fN?): fQ {
	return asArray(objectNode)
}

fun hasKey(objectNode: fR, key: String): Boolean {
	return objectNode.d(key)
}

fun getBooleanOr(objectNode: fN?, defaultValue: Boolean = false): Boolean {
	// A null node returns defaultValue; otherwise the node's own a(defaultValue) decides the
	// result.
	return objectNode?.a(defaultValue) ?: defaultValue
}

fun getIntOr(objectNode: fN?, defaultValue: Int = 0): Int {
	return objectNode?.b(defaultValue) ?: defaultValue
}

/**
 * Widens the default and delegates, so getLongOr(null, 5) returns 5L.
 */
fun getLongOr(objectNode: fN?, defaultValue: Int): Long {
	return longValue(objectNode, defaultValue.toLong())
}

fun getStringOr(objectNode: fN?, defaultValue: String = ""): String {
	return objectNode?.c(defaultValue) ?: defaultValue
}

fun stringValue(objectNode: fN?, defaultValue: String): String {
	return objectNode?.c(defaultValue) ?: defaultValue
}

fun intValue(objectNode: fN?, defaultValue: Int = 0): Int {
	return getIntOr(objectNode, defaultValue)
}

fun longValue(objectNode: fN?, defaultValue: Long = 0L): Long {
	return objectNode?.a(defaultValue) ?: defaultValue
}

fun booleanValue(objectNode: fN?, defaultValue: Boolean = false): Boolean {
	return objectNode?.a(defaultValue) ?: defaultValue
}

fun isEmpty(objectNode: fN?): Boolean {
	return objectNode == null || objectNode.b() == 0
}

fun getPath(objectNode: fN?, vararg keys: String): fN? {
	var current = objectNode
	for (key in keys) {
		// Once a step meets a non-fR value, current becomes null and stays null. For example,
		// getPath(n, "a", "b") is null when n's "a" is a String node, and with no keys n itself is
		// returned.
		current = (current as? fR)?.a(key)
	}
	return current
}

/**
 * Unpacks the masked message table from two packed blocks; after each chunk
 * the next character holds the length of the following chunk.
 */
private fun decodeStrings(): Array<String?> {
	// Sized for 27 entries, and callers read fixed indexes such as 2, 13 and 23.
	val result = arrayOfNulls<String>(27)
	var count = 0
	var packed = ""
	var chunkLength = 17
	var key = 107
	var index = -1
	var lastBlock = false
	// When the first block runs out, the loop switches to the second block with its own key and
	// starting chunk length. The loop ends when that second block runs out.
	while (true) {
		index++
		result[count++] = decode(key, toMaskedChars(packed.substring(index, index + chunkLength)))
		index += chunkLength
		if (index < packed.length) {
			chunkLength = packed[index].toInt()
			continue
		}
		if (lastBlock) {
			break
		}
		lastBlock = true
		packed = ""
		chunkLength = 7
		key = 36
		index = -1
	}
	return result
}

// Single-character chunks carry an extra mask on their only character.
private fun toMaskedChars(chunk: String): CharArray {
	val chars = chunk.toCharArray()
	if (chars.size < 2) {
		chars[0] = (chars[0].toInt() xor 0x55).toChar()
	}
	return chars
}

// XORs each character with the key combined with a repeating seven-step mask.
private fun decode(key: Int, chars: CharArray): String {
	for (index in chars.indices) {
		val mask = when (index % 7) {
			0 -> 79
			1 -> 86
			2 -> 19
			3 -> 72
			4 -> 26
			5 -> 6
			else -> 85
		}
		chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
	}
	// Interned, so equal decoded texts share one String instance.
	return String(chars).intern()
}
