/*
 * Pairs two strings into a value that is compared and hashed on both. It prints them between
 * entries of a four-slot string table, which the companion object decodes once from two segments
 * with separate keys.
 */
package com.jetbrains.toolbox

class StringPair(val first: String, val second: String) {
	override fun toString(): String {
		// Entry 1 comes before first and entry 0 before second.
		return StringBuilder().append(strings[1]).append(first).append(strings[0]).append(second).append("").toString()
	}

	override fun hashCode(): Int {
		var result = first.hashCode()
		// first is weighted by 31, so (a, b) and (b, a) usually hash differently.
		result = 31 * result + second.hashCode()
		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is StringPair) return false
		if (first != other.first) return false
		if (second != other.second) return false

		return true
	}

	companion object {
		// String table decoded from two length-prefixed segments, each with its own key.
		private val strings: Array<String?> = run {
			val result = arrayOfNulls<String>(4)
			var count = 0
			var data = ""
			var dataLength = data.length
			var chunkLength = 15
			var position = -1
			var key = 43
			var inSecondPart = false
			while (true) {
				position++
				val chunk = data.substring(position, position + chunkLength)
				result[count++] = decode(key, mask(chunk))
				position += chunkLength
				if (position < dataLength) {
					chunkLength = data[position].code
					continue
				}
				if (inSecondPart) break
				data = ""
				dataLength = data.length
				chunkLength = 12
				position = -1
				key = 45
				inSecondPart = true
			}
			result
		}

		private fun mask(text: String): CharArray {
			val chars = text.toCharArray()
			// Only a one-character chunk gets the extra XOR with 0x6b, and chunks of two or more
			// characters reach decode unchanged.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x6b).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val salt = when (index % 7) {
					0 -> 96
					1 -> 72
					2 -> 49
					3 -> 92
					4 -> 111
					5 -> 27
					else -> 107
				}
				chars[index] = (chars[index].code xor (key xor salt)).toChar()
			}
			return String(chars).intern()
		}
	}
}
