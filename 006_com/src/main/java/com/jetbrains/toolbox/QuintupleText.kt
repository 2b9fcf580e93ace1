/*
 * Holds five strings as one value. equals compares them position by position, so the same strings
 * in another order are not equal, and hashCode folds them in the same order with multiplier 31.
 * toString labels each field with an entry from a ten-slot table that the companion object decodes
 * once.
 */
package com.jetbrains.toolbox

class QuintupleText(val first: String, val second: String, val third: String, val fourth: String, val fifth: String) {
	override fun toString(): String {
		// Entries 4, 6, 7, 0 and 8 come before the five fields in turn.
		return StringBuilder().append(strings[4]).append(first).append(strings[6]).append(second).append(strings[7]).append(third).append(strings[0]).append(fourth).append(strings[8]).append(fifth)
				.append("").toString()
	}

	override fun hashCode(): Int {
		var result = first.hashCode()
		result = 31 * result + second.hashCode()
		result = 31 * result + third.hashCode()
		result = 31 * result + fourth.hashCode()
		result = 31 * result + fifth.hashCode()
		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is QuintupleText) return false
		if (first != other.first) return false
		if (second != other.second) return false
		if (third != other.third) return false
		if (fourth != other.fourth) return false
		if (fifth != other.fifth) return false

		return true
	}

	companion object {
		// String table decoded from two length-prefixed segments, each with its own key.
		private val strings: Array<String?> = run {
			val result = arrayOfNulls<String>(10)
			var count = 0
			var data = ""
			var dataLength = data.length
			var chunkLength = 17
			var position = -1
			var key = 50
			var inSecondPart = false
			while (true) {
				position++
				val chunk = data.substring(position, position + chunkLength)
				result[count++] = decode(key, mask(chunk))
				position += chunkLength
				// While the segment has characters left, the next chunk's length is read from the
				// char just after the current chunk.
				if (position < dataLength) {
					chunkLength = data[position].code
					continue
				}
				// After the first segment ends, the variables reset for the second segment with
				// its own starting length 15 and key 124, and the end of the second segment exits
				// the loop.
				if (inSecondPart) break
				data = ""
				dataLength = data.length
				chunkLength = 15
				position = -1
				key = 124
				inSecondPart = true
			}
			result
		}

		private fun mask(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x70).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val salt = when (index % 7) {
					0 -> 122
					1 -> 28
					2 -> 102
					3 -> 86
					4 -> 60
					5 -> 95
					else -> 112
				}
				chars[index] = (chars[index].code xor (key xor salt)).toChar()
			}
			return String(chars).intern()
		}
	}
}
