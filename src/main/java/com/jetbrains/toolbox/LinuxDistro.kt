/*
 * Holds a Linux distribution's name and version. The companion's init builds a string table at
 * class load, and toString and Unknown read that table afterwards. Init walks length-prefixed
 * pieces in two passes, each pass with its own key. Each piece goes through unmaskSingleChar and
 * then decode, and the results are stored in order.
 */
package com.jetbrains.toolbox

data class LinuxDistro(val name: String, val version: String) {
	override fun toString(): String {
		val result = stringTable[0]
		return result + name + stringTable[3] + version
	}

	companion object {
		private val stringTable: Array<String>

		/**
		 * This is set only after stringTable, because its name comes from table entry 1.
		 */
		val Unknown: LinuxDistro

		init {
			val strings = Array(7) {
				""
			}
			var i = 0
			var encoded = ""
			var encodedLength = "".length
			var pieceLength = '\u0011'.toInt()
			var position = -1
			var key = 98
			var secondBlock = false

			// Each piece is prefixed by its length; the strings are spread over two blocks with different keys
			while (true) {
				position++
				val piece = encoded.substring(position, position + pieceLength)
				strings[i++] = decode(key, unmaskSingleChar(piece))
				position += pieceLength
				if (position < encodedLength) {
					pieceLength = encoded[position].toInt()
					continue
				}
				if (secondBlock) {
					break
				}
				encoded = ""
				encodedLength = "".length
				pieceLength = '\u0004'.toInt()
				position = -1
				key = 28
				secondBlock = true
			}
			stringTable = strings
			Unknown = LinuxDistro(stringTable[1], "")
		}

		private fun unmaskSingleChar(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].toInt() xor 0xa).toChar()
			}
			return chars
		}

		/**
		 * Each char is XORed with key xor a mask chosen by index mod 7, so index 8 in the first
		 * pass uses 98 xor 92 = 62.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (j in chars.indices) {
				val mask = when (j % 7) {
					0 -> 73
					1 -> 92
					2 -> 38
					3 -> 9
					4 -> 28
					5 -> 116
					else -> 10
				}
				chars[j] = (chars[j].toInt() xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
