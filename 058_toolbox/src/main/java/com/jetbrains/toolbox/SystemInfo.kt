/*
 * Works out a platform label and a short OS description once, at load, from CurrentOS checks, and
 * holds a shared start flag. Both labels read the local string table, so its declaration must stay
 * above them, because top-level properties initialize in source order.
 */
@file:JvmName("SystemInfo")

package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A single top-level instance shared by all callers; it starts false.
 */
val started: AtomicBoolean =
	AtomicBoolean(java.lang.Boolean.FALSE)
private val strings: Array<String> = decodeStrings()
/**
 * The checks run Linux, then Mac, then Windows, with strings[4] for any other OS.
 */
val platformName: String =
	if (CurrentOS.isLinux()) strings[2] else if (CurrentOS.isMac()) strings[0] else if (CurrentOS.isWindows()) strings[9] else strings[4]
val systemDescription: String =
	if (CurrentOS.isLinux()) {
		// On Linux the text is the settings name in lower case plus its version, trimmed so an
		// empty version leaves no trailing space.
		val settings = FileCopier.getSettings()
		StringBuilder().append(strings[5]).append(settings.name.toLowerCase()).append(' ').append(settings.version)
			.toString()
			.trim()
	} else {
		// Mac and Windows join two system properties with a space; any other system gets a fixed
		// entry.
		if (CurrentOS.isMac() || CurrentOS.isWindows()) StringBuilder().append(System.getProperty(
					strings[8]
				)).append(' ')
				.append(System.getProperty(strings[7])).toString() else strings[3]
	}

// Unpacks the string table: length-prefixed chunks in two blocks, each block with its own key.
private fun decodeStrings(): Array<String> {
	// The size must equal the chunk count of both blocks so no slot stays null.
	val decoded = arrayOfNulls<String>(11)
	var count = 0
	var data = ""
	var length = data.length
	var chunk = 8
	var pos = -1
	var key = 116
	var lastBlock = false
	while (true) {
		pos++
		decoded[count++] = decodeChars(key, prepareChars(data.substring(pos, pos + chunk)))
		pos += chunk
		if (pos < length) {
			chunk = data[pos].toInt()
			continue
		}
		if (lastBlock) {
			break
		}
		data = ""
		length = data.length
		chunk = 7
		pos = -1
		key = 71
		lastBlock = true
	}
	@Suppress("UNCHECKED_CAST")
	return decoded as Array<String>
}

private fun prepareChars(text: String): CharArray {
	val chars = text.toCharArray()
	// One-character chunks get an extra XOR first.
	if (chars.size < 2) {
		chars[0] = (chars[0].toInt() xor 0x7a).toChar()
	}
	return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
	for (index in chars.indices) {
		val mask = when (index % 7) {
			0 -> 102
			1 -> 23
			2 -> 117
			3 -> 120
			4 -> 104
			5 -> 77
			else -> 122
		}
		// The mask cycles every seven positions and is combined with the block key.
		chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
	}
	return String(chars).intern()
}
