/*
 * Holds a product's name, version and location as an immutable value, with hand-written equality,
 * hashing and text form. The companion builds a label table once at class load, and toString reads
 * its labels from it. equals and hashCode both use all three properties, so equal objects always
 * hash alike.
 */
package com.jetbrains.toolbox

import b.b.GT

@GT
class ProductInfo(val name: String, val version: String, val location: String) {
	/**
	 * The table holds count entries, built from two chunk sequences with different keys and
	 * starting lengths.
	 */
	companion object {
		// Strings encryption
		private val strings = buildStrings(12, 7, 93, 66, 10)

		private fun toXorChars(string: String): CharArray {
			val chars = string.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 29).toChar()
			}
			return chars
		}

		/**
		 * The per-position constants repeat every seven chars, each combined with the seed by XOR.
		 */
		private fun decryptString(seed: Int, chars: CharArray): String {
			for (x in chars.indices) {
				val y = seed xor (x % 7).let { offset ->
					when(offset) {
						0 -> 72
						1 -> 35
						2 -> 95
						3 -> 72
						4 -> 116
						5 -> 49
						else -> 29
					}
				}
				chars[x] = (chars[x].code xor y).toChar()
			}
			return String(chars).intern()
		}

		private fun buildStrings(count: Int, firstLength: Int, firstKey: Int, secondKey: Int, secondLength: Int): Array<String> {
			val strings = arrayOfNulls<String>(count)
			// Two encoded blocks; every chunk after the first one of a block is prefixed by its length
			var encodedStrings = ""
			var key = firstKey
			var size = firstLength
			var position = -1
			var secondBlockLoaded = false
			var j = 0
			while (true) {
				position++
				strings[j++] = decryptString(
					key,
					toXorChars(encodedStrings.substring(position, position + size))
				)
				position += size
				if (position < encodedStrings.length) {
					size = encodedStrings[position].code
					continue
				}
				if (secondBlockLoaded) {
					break
				}
				encodedStrings = ""
				key = secondKey
				size = secondLength
				position = -1
				secondBlockLoaded = true
			}
			@Suppress("UNCHECKED_CAST")
			return strings as Array<String>
		}
	}

	/**
	 * The labels come from fixed table slots and are placed between the three properties.
	 */
	override fun toString(): String {
		return "${strings[1]}${name}${strings[8]}${version}${strings[2]}${location}${""}"
	}

	/**
	 * Combines the three hashes with the multiplier 31 in the same order as equals compares them.
	 */
	override fun hashCode(): Int {
		var result = name.hashCode()
		result = 31 * result + version.hashCode()
		result = 31 * result + location.hashCode()
		return result
	}

	/**
	 * The identity check returns early, and any other type, including null, is unequal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ProductInfo) return false
		if (name != other.name) return false
		if (version != other.version) return false
		if (location != other.location) return false

		return true
	}
}
