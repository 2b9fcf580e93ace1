/*
 * Narrows a directory listing to subdirectories whose names start with the second entry of its
 * string table. The object rebuilds that table when it initializes, using the same chunk-and-XOR
 * scheme as the other tables, here with key 72.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object DirectoryFilter3 : FilenameFilter {
	override fun accept(dir: File?, name: String): Boolean {
		// The prefix test runs first, so File.isDirectory, which queries the file system, is only
		// called for names that match.
		return name.startsWith(S[1]) && File(dir, name).isDirectory
	}

	private val S: Array<String> = decodeAll()

	// Rebuilds the string table from its packed, length-prefixed segment.
	private fun decodeAll(): Array<String> {
		val strings: Array<String> = Array(2) { "" }
		var stringsIndex = 0
		val packed = ""
		val length = packed.length
		var chunkLength = '\u0004'.code
		var pos = -1
		while (true) {
			pos++
			strings[stringsIndex++] = decode(72, prepare(packed.substring(pos, pos + chunkLength)))
			pos += chunkLength
			if (pos >= length) {
				break
			}
			chunkLength = packed[pos].code
		}
		return strings
	}

	private fun prepare(s: String): CharArray {
		val chars = s.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x22).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 59
				1 -> 66
				2 -> 114
				3 -> 76
				4 -> 23
				5 -> 123
				else -> 34
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
