/*
 * Answers whether a type string equals the first entry of a string table that is rebuilt once,
 * when the companion initializes, by splitting length-prefixed chunks and XOR-decoding each one.
 */
package com.jetbrains.toolbox

class ApplicationTypeChecker private constructor() {

	fun isApplicationType(applicationType: String): Boolean {
		// This is exact, case-sensitive equality, so any difference in case or whitespace gives
		// false.
		return applicationType == strings[0]
	}

	companion object {
		private val strings: Array<String> = decodeAll()

		// Rebuilds the string table from its packed, length-prefixed segment.
		private fun decodeAll(): Array<String> {
			val strings: Array<String> = Array(2) { "" }
			var stringsIndex = 0
			val packed = ""
			val length = packed.length
			var chunkLength = '\u0007'.code
			var pos = -1
			while (true) {
				// pos starts at -1, so the first increment lands on 0. Later increments skip the
				// length character: a first chunk of 7 fills 0..6, the next chunk's length sits at
				// 7 and its text starts at 8.
				pos++
				strings[stringsIndex++] = decode(94, prepare(packed.substring(pos, pos + chunkLength)))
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
				chars[0] = (chars[0].code xor 0x69).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 127
					1 -> 107
					2 -> 107
					3 -> 86
					4 -> 69
					5 -> 88
					else -> 105
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
