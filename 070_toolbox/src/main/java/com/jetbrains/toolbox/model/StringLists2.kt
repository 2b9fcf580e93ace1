/*
 * Pairs two string lists, each defaulting to pO.a(), with value equality, hashing and a
 * table-based toString. writeSelf writes each list under indices 0 and 1. The seen1 constructor
 * rebuilds an instance from the bitmask that StringListsSerializer2.deserialize produces.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Hl
import c.b.d.Il
import c.b.d.In
import kotlin.b.pO

@Gs
data class StringLists2(
	val first: List<String> = pO.a(),
	val second: List<String> = pO.a(),
) {
	companion object {
		private val strings: Array<String> = ArrayList<String>(7).also {
			decodeBlob("", 6, 58, it)
			decodeBlob("", 10, 57, it)
		}.toTypedArray()

		fun serializer(): Gl<StringLists2> {
			return StringListsSerializer2
		}

		@JvmStatic
		@PublishedApi
		internal fun writeSelf(self: StringLists2, output: Hd, serialDesc: GD) {
			// A list equal to pO.a<String>() is skipped unless output.a(serialDesc, index) returns
			// true, and the same rule holds for the second list.
			if (!(self.first == pO.a<String>()) || output.a(serialDesc, 0)) {
				output.a(serialDesc, 0, Hl(In.b), self.first)
			}

			if (!(self.second == pO.a<String>()) || output.a(serialDesc, 1)) {
				output.a(serialDesc, 1, Hl(In.b), self.second)
			}
		}

		// Each blob holds XOR-masked segments; every segment after the first is preceded by its length
		private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
			var length = firstLength
			var index = 0
			while (true) {
				out.add(xorDecode(key, toXorChars(blob.substring(index, index + length))))
				index += length
				if (index >= blob.length) {
					return
				}
				length = blob[index].code
				index++
			}
		}

		@JvmName("xorDecode")
		private fun xorDecode(key: Int, cs: CharArray): String {
			for (i in cs.indices) {
				cs[i] = (cs[i].code xor (key xor when (i % 7) {
					0 -> 99
					1 -> 65
					2 -> 18
					3 -> 43
					4 -> 78
					5 -> 35
					else -> 2
				})).toChar()
			}
			return cs.concatToString().intern()
		}

		@JvmName("toXorChars")
		private fun toXorChars(string: String): CharArray {
			val cs = string.toCharArray()
			if (cs.size < 2) {
				val i0 = 0
				cs[i0] = (cs[i0].code xor 0x02).toChar()
			}
			return cs
		}

	}

	/**
	 * Bit 0x1 governs first and bit 0x2 governs second. Each list also falls back to pO.a() when
	 * getHolder() is null or the argument is null. Example: seen1 = 2 with a non-null holder keeps
	 * second and defaults first.
	 */
	constructor(seen1: Int, first: List<String>?, second: List<String>?, serializationConstructorMarker: Il?) : this(
		if ((seen1 and 0x1) == 0 || getHolder() == null) pO.a() else first ?: pO.a(),
		if ((seen1 and 0x2) == 0 || getHolder() == null) pO.a() else second ?: pO.a(),
	)

	override fun toString(): String {
		return StringBuilder().append(strings[3])
			.append(first).append(strings[2]).append(second).append("").toString()
	}

	override fun hashCode(): Int {
		// Order matters: the hash of first is multiplied by 31 before the hash of second is added.
		return first.hashCode() * 31 +
			second.hashCode()
	}

	override fun equals(other: Any?): Boolean {
		// The same instance short-circuits to true; otherwise both pairs of lists must be equal
		// element by element.
		return if (this !== other) {
			if (other is StringLists2) {
				first == other.first &&
					second == other.second
			} else {
				false
			}
		} else true
	}

}
