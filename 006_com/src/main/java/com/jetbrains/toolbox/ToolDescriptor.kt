/*
 * Describes a file together with an offset, a length, a name, a location and a count. All six
 * fields take part in equals, hashCode and toString, even though offset and length are private.
 * toString labels each field with an entry from a nine-slot table that the companion object
 * decodes once at class initialization.
 */
package com.jetbrains.toolbox

import java.io.File

internal class ToolDescriptor(val file: File, private val offset: Int, private val length: Int, val name: String, val location: String, val count: Int) {
	override fun toString(): String {
		// Entries 5, 2, 8, 1, 6 and 7 label the six fields in declaration order.
		return StringBuilder().append(strings[5]).append(file).append(strings[2]).append(offset).append(strings[8]).append(length).append(strings[1]).append(name).append(strings[6]).append(location).append(strings[7]).append(count)
			.append("").toString()
	}

	override fun hashCode(): Int {
		var result = file.hashCode()
		// Int.hashCode returns the int itself, so offset enters the sum unchanged.
		result = 31 * result + offset.hashCode()
		result = 31 * result + length.hashCode()
		result = 31 * result + name.hashCode()
		result = 31 * result + location.hashCode()
		result = 31 * result + count.hashCode()
		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ToolDescriptor) return false
		if (file != other.file) return false
		if (offset != other.offset) return false
		if (length != other.length) return false
		if (name != other.name) return false
		if (location != other.location) return false
		if (count != other.count) return false

		return true
	}

	companion object {
		// String table decoded from two length-prefixed segments, each with its own key.
		private val strings: Array<String?> = run {
			val result = arrayOfNulls<String>(9)
			var count = 0
			var data = ""
			var dataLength = data.length
			var chunkLength = 4
			var position = -1
			var key = 44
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
				chunkLength = 7
				position = -1
				key = 50
				inSecondPart = true
			}
			result
		}

		private fun mask(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x40).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val salt = when (index % 7) {
					0 -> 55
					1 -> 105
					2 -> 86
					3 -> 7
					4 -> 31
					5 -> 40
					else -> 64
				}
				// The mask applied to each char is key xor salt, where salt depends on index % 7,
				// so index 9 reuses the salt of index 2.
				chars[index] = (chars[index].code xor (key xor salt)).toChar()
			}
			// Interning returns the canonical JVM instance, so equal table entries share one
			// String object.
			return String(chars).intern()
		}
	}
}
