/*
 * Line callback that runs stopWordDetected and then logs a warning whenever a line contains a
 * match for the regex. The warning text is a prefix from a companion string table, decoded at
 * class load by the same chunked XOR scheme used elsewhere, with its own key and salts.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class StopWordsFilter(	private val expression: Regex, private val stopWordDetected: () -> Unit) : (String) -> Unit {

	override operator fun invoke(line: String) {
		// contains matches anywhere in the line, so a full-line match is not required.
		if (line.contains(expression)) {
			stopWordDetected()
			// The callback runs before the warning is logged.
			Logger.warn(strings[0] + line)
		}
	}

	companion object {
		// Encoded string table, decoded when the class is loaded
		private val strings: Array<String> = run {
			val table = Array(2) { "" }
			var index = 0
			val encoded = ""
			val length = encoded.length
			var chunk = 45
			var pos = -1
			while (true) {
				pos++
				table[index++] = decodeChars(91, maskChars(encoded.substring(pos, pos + chunk)))
				pos += chunk
				if (pos >= length) break
				chunk = encoded[pos].code
			}
			table
		}

		private fun maskChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x13).toChar()
			}
			return chars
		}

		private fun decodeChars(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val salt = when (i % 7) {
					0 -> 11
					1 -> 46
					2 -> 17
					3 -> 14
					4 -> 57
					5 -> 47
					else -> 19
				}
				chars[i] = (chars[i].code xor (key xor salt)).toChar()
			}
			return String(chars).intern()
		}
	}
}
