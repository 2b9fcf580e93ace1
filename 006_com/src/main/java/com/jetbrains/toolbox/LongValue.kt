/*
 * Wraps one Long with equality and hashing on that value alone, and prints it after a prefix that
 * the companion object decodes once at class initialization.
 */
package com.jetbrains.toolbox

class LongValue(val value: Long) {
	override fun toString(): String {
		return StringBuilder().append(prefix).append(value).append("").toString()
	}

	override fun hashCode(): Int {
		// Long.hashCode folds the high 32 bits into the low ones by XOR, so 5L hashes to 5 and
		// equal values hash equally.
		return value.hashCode()
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is LongValue) return false

		if (value != other.value) return false

		return true
	}

	companion object {
		private val prefix = decode(34, mask(""))

		private fun mask(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x43).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val salt = when (index % 7) {
					0 -> 50
					1 -> 75
					2 -> 62
					3 -> 6
					4 -> 96
					5 -> 92
					else -> 67
				}
				chars[index] = (chars[index].code xor (key xor salt)).toChar()
			}
			return String(chars).intern()
		}
	}
}
