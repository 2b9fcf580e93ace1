/*
 * Immutable pair of a target and a description, compared and hashed on both fields, and rendered
 * as text joining the two with entries from a four-slot string table filled when the companion
 * loads.
 */
package com.jetbrains.toolbox

class DescribedTarget(val target: String, val description: String) {
	override fun toString(): String {
		// Table entry 0 precedes the target and entry 3 sits between target and description.
		return "" + (strings[0] + this.target + strings[3]) + this.description + ""
	}

	override fun hashCode(): Int {
		// Uses the same two fields as equals, so equal instances hash alike.
		return (31 * this.target.hashCode()) + this.description.hashCode()
	}

	override fun equals(other: Any?): Boolean {
		if (this !== other) {
			// Both fields must match; a different type or null gives false.
			return other is DescribedTarget && this.target == other.target && this.description == other.description
		} else {
			return true
		}
	}

	companion object {
		private val strings: Array<String> = unpackStrings()

		private fun unpackStrings(): Array<String> {
			val result = arrayOfNulls<String>(4)
			val count = unpack("", 15, 9, result, 0)
			// Continues filling from the slot where the first source left off.
			unpack("", 6, 16, result, count)
			@Suppress("UNCHECKED_CAST")
			return result as Array<String>
		}

		// Splits the packed source into chunks, each further chunk prefixed by its length, and decodes every chunk
		private fun unpack(source: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
			var index = start
			var length = firstLength
			var position = 0
			while (true) {
				target[index++] = decode(seed, prepare(source.substring(position, position + length)))
				position += length
				if (position >= source.length) {
					return index
				}
				length = source[position].code
				position++
			}
		}

		private fun prepare(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				// Extra xor applied only to one-character chunks.
				chars[0] = (chars[0].code xor 0x79).toChar()
			}
			return chars
		}

		// Reverses the rotating xor applied to the stored characters
		private fun decode(seed: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 44
					1 -> 2
					2 -> 67
					3 -> 113
					4 -> 41
					5 -> 82
					else -> 121
				}
				chars[index] = (chars[index].code xor (seed xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
