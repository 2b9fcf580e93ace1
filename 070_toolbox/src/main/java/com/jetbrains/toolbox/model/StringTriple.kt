/*
 * Holds three strings with value equality, a hash folded in the same field order, and a toString
 * that interleaves labels from its string table. The hidden constructor takes a seen1 bit set
 * along with values that may be null. It requires bits 0x1, 0x2 and 0x4, so a caller must report
 * every field. The companion's write emits the fields at indices 0, 1 and 2, and the companion
 * also owns the string table the instance methods use.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
public class StringTriple {
	private var first: String
	private var second: String
	private var third: String

	public override fun toString(): String = "${strings[1]}$first${strings[2]}$second${strings[3]}$third"

	public override fun hashCode(): Int {
		var result = first.hashCode()
		result = (31 * result) + second.hashCode()
		result = (31 * result) + third.hashCode()
		return result
	}

	public override fun equals(other: Any?): Boolean {
		if(this === other) return true
		return other is StringTriple &&
			first == other.first &&
			second == other.second &&
			third == other.third
	}

	@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
	public constructor(
		seen1: Int,
		first: String?,
		second: String?,
		third: String?,
		serializationConstructorMarker: Il?,
	) {
		// Checks run in field order, so seen1 = 0x3 assigns first and second and then throws on
		// the 0x4 check. A set bit with a null value fails at !!.
		if((1 and seen1) == 0) throw bn(strings[8])
		this.first = first!!
		if((2 and seen1) == 0) throw bn(strings[4])
		this.second = second!!
		if((4 and seen1) == 0) throw bn(strings[0])
		this.third = third!!
	}

	public companion object Write {
		// The string table is stored scrambled and unpacked once on first use.
		private val strings: Array<String> = decodeStrings()

		@JvmStatic
		public fun write(
			self: StringTriple,
			output: Hd,
			serializerDesc: GD,
		) {
			// Indices 0, 1 and 2 must match the ones StringTripleSerializer reads into first,
			// second and third.
			output.a(serializerDesc, 0, self.first)
			output.a(serializerDesc, 1, self.second)
			output.a(serializerDesc, 2, self.third)
		}

		@Suppress("UNCHECKED_CAST")
		private fun decodeStrings(): Array<String> {
			val table = arrayOfNulls<String>(9)
			val count = unpack("", 16, 87, table, 0)
			unpack("", 4, 127, table, count)
			return table as Array<String>
		}

		// Each packed chunk is followed by a char giving the length of the next one.
		private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
			var count = start
			var offset = 0
			var length = firstLength
			while (true) {
				table[count++] = unmask(key, prepareChars(packed.substring(offset, offset + length)))
				offset += length
				if (offset >= packed.length) return count
				length = packed[offset].code
				offset++
			}
		}

		private fun prepareChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				// Single-char chunks get an extra XOR with 8; longer ones go to unmask unchanged.
				chars[0] = (chars[0].code xor 8).toChar()
			}
			return chars
		}

		private fun unmask(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 117
					1 -> 77
					2 -> 83
					3 -> 78
					4 -> 27
					5 -> 66
					else -> 8
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
