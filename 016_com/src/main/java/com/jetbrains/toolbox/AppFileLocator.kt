/*
 * Builds the File for an installed app by joining the canonical path of its location with the
 * first entry of a string table that the companion object fills once, when the class is
 * initialized. The table comes from cutting an encoded string into chunks, each prefixed by a char
 * that holds its length; every chunk goes through decodeChars and then decodeString.
 */
package com.jetbrains.toolbox

import java.io.File

class AppFileLocator private constructor() {
	fun locateFile(app: InstalledApp): File {
		return File(app.getLocation().getCanonicalPath(), strings[0])
	}

	companion object {
		private val strings: Array<String>

		init {
			// Decodes the obfuscated string table
			val decoded = arrayOfNulls<String>(2)
			var count = 0
			val encoded = ""
			val length = encoded.length
			// Only the first chunk has a fixed length; each later length is read from the char
			// just before that chunk, and index++ then steps past it.
			var partLength = 10
			var index = -1
			while (true) {
				index++
				decoded[count++] = decodeString(41, decodeChars(encoded.substring(index, index + partLength)))
				index += partLength
				if (index >= length) {
					break
				}
				partLength = encoded[index].code
			}
			strings = decoded as Array<String>
		}

		private fun decodeChars(s: String): CharArray {
			val chars = s.toCharArray()
			// Only a one-char chunk gets this extra XOR; longer chunks are returned unchanged.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x13).toChar()
			}
			return chars
		}

		private fun decodeString(start: Int, chars: CharArray): String {
			for (i in chars.indices) {
				// The key repeats every seven chars and is XORed with start before it is applied
				// to each char.
				val key = when (i % 7) {
					0 -> 86
					1 -> 18
					2 -> 120
					3 -> 76
					4 -> 64
					5 -> 85
					else -> 19
				}
				chars[i] = (chars[i].code xor (start xor key)).toChar()
			}
			return String(chars).intern()
		}
	}
}
