/*
 * Holds a key, a value and an enabled flag as one value object whose equals and hashCode both use
 * all three fields, so equal instances hash alike. toString interleaves the fields with entries of
 * a string table that the companion object builds once at class initialization, using the mask and
 * decode helpers.
 */
package com.jetbrains.toolbox

class FlaggedText(val key: String, val value: String, val enabled: Boolean) {
	override fun toString(): String {
		// Table entries 3, 1 and 4 come before key, value and enabled respectively.
		return StringBuilder().append(strings[3]).append(key).append(strings[1]).append(value).append(strings[4]).append(enabled).append("").toString()
	}

	override fun hashCode(): Int {
		var result = key.hashCode()
		result = 31 * result + value.hashCode()
		// The flag adds 1 or 0, so instances that differ only in enabled have hash codes one
		// apart.
		result = 31 * result + (if (enabled) 1 else 0)
		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is FlaggedText) return false
		if (key != other.key) return false
		if (value != other.value) return false
		if (enabled != other.enabled) return false

		return true
	}

	companion object {
		// String table decoded from two length-prefixed segments, each with its own key.
		private val strings: Array<String?> = run {
			val result = arrayOfNulls<String>(5)
			var count = 0
			var data = ""
			var dataLength = data.length
			var chunkLength = 5
			var position = -1
			var key = 88
			var inSecondPart = false
			while (true) {
				position++
				val chunk = data.substring(position, position + chunkLength)
				result[count++] = decode(key, mask(chunk))
				position += chunkLength
				if (position < dataLength) {
					// The char after each chunk is a length prefix: its code sets the next chunk's
					// length, and the position++ at the loop top steps past it.
					chunkLength = data[position].code
					continue
				}
				if (inSecondPart) break
				data = ""
				dataLength = data.length
				chunkLength = 22
				position = -1
				key = 49
				inSecondPart = true
			}
			result
		}

		private fun mask(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x27).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val salt = when (index % 7) {
					0 -> 65
					1 -> 3
					2 -> 8
					3 -> 106
					4 -> 86
					5 -> 99
					else -> 39
				}
				chars[index] = (chars[index].code xor (key xor salt)).toChar()
			}
			return String(chars).intern()
		}
	}
}
