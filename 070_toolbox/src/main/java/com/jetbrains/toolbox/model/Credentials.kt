package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il
import c.b.d.In
import kotlin.jvm.JvmStatic

/**
 * Encapsulates credentials related information.
 */
@Gs
class Credentials(
	/**
	 * Credential properties.
	 */
	val properties: String = "",
	/**
	 * User friendly information (optional) describing the credentials.
	 */
	val description: String? = null,
) {

	@Deprecated(
		message = "This synthesized declaration should not be used directly",
		replaceWith = ReplaceWith(expression = ""),
		level = DeprecationLevel.ERROR
	)
	internal constructor(seen1: Int, properties: String?, description: String?, serializationConstructorMarker: Il?) : this(
		if ((seen1 and 1) != 0) properties!! else "",
		if ((seen1 and 2) != 0) description else null
	)

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is Credentials) return false
		return properties == other.properties && description == other.description
	}

	override fun hashCode(): Int {
		return properties.hashCode() * 31 + (description?.hashCode() ?: 0)
	}

	override fun toString(): String {
		return StringBuilder().append(strings[4]).append(properties).append(strings[1]).append(description).append("")
			.toString()
	}

	public companion object {
		/** String table, decoded once when the class is loaded. */
		private val strings: Array<String> = decodeStrings()

		@JvmStatic
		public fun writeSelf(
			self: Credentials,
			output: Hd,
			serialDesc: GD
		) {
			// Elements still holding their default value are written only when the format asks for defaults.
			if (self.properties != "" || output.a(serialDesc, 0)) {
				output.a(serialDesc, 0, self.properties)
			}
			if (self.description != null || output.a(serialDesc, 1)) {
				output.b(serialDesc, 1, In.b, self.description)
			}
		}

		@Suppress("UNCHECKED_CAST")
		private fun decodeStrings(): Array<String> {
			val table = arrayOfNulls<String>(6)
			val count = unpackStrings("", 10, 29, table, 0)
			unpackStrings("", 16, 36, table, count)
			return table as Array<String>
		}

		/**
		 * Decodes the segments of [packed] into [table] starting at [start]; every segment after the first
		 * is preceded by a character holding its length. Returns the next free slot.
		 */
		private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
			var count = start
			var offset = 0
			var length = firstLength
			while (true) {
				table[count++] = decodeChars(key, prepareChars(packed.substring(offset, offset + length)))
				offset += length
				if (offset >= packed.length) {
					return count
				}
				length = packed[offset].code
				offset++
			}
		}

		/** Flips the lone character of a one-character segment before decoding. */
		private fun prepareChars(segment: String): CharArray {
			val chars = segment.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x3b).toChar()
			}
			return chars
		}

		private fun decodeChars(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 95
					1 -> 123
					2 -> 90
					3 -> 92
					4 -> 52
					5 -> 62
					else -> 59
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
