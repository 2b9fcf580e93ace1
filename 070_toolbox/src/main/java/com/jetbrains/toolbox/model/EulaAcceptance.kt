/*
 * Holds one optional accepted-version string under the @Gr key, and serializer() returns
 * EulaAcceptanceSerializer to convert it. writeSelf writes the field, and the seen1 constructor
 * rebuilds it. A companion string table, filled by decodeBlob when the class loads, feeds
 * toString.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il
import c.b.d.In

@Gs
data class EulaAcceptance(
	@Gr("eua_accepted_version")
	private var acceptedVersion: String? = null,
) {
	companion object {
		private val strings: Array<String> = ArrayList<String>(4).also {
			decodeBlob("", 4, 103, it)
			decodeBlob("", 10, 40, it)
		}.toTypedArray()

		fun serializer(): Gl<EulaAcceptance> {
			return EulaAcceptanceSerializer
		}

		@JvmStatic
		@PublishedApi
		internal fun writeSelf(self: EulaAcceptance, output: Hd, serialDesc: GD) {
			// A non-null value is always written; a null is written only when output.a(serialDesc,
			// 0) returns true.
			if (!(self.acceptedVersion === null) || output.a(serialDesc, 0)) {
				output.b(serialDesc, 0, In.b, self.acceptedVersion)
			}
		}

		// Each blob holds XOR-masked segments; every segment after the first is preceded by its length
		private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
			// Example with firstLength 4: chars 0–3 form the first segment, the char at index 4
			// holds the next length n, and that segment spans indices 5 to 4 + n.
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
				// The per-position values repeat every seven chars, so index 9 uses the same value
				// as index 2, and key is mixed into each one.
				cs[i] = (cs[i].code xor (key xor when (i % 7) {
					0 -> 37
					1 -> 100
					2 -> 54
					3 -> 94
					4 -> 96
					5 -> 60
					else -> 26
				})).toChar()
			}
			return cs.concatToString().intern()
		}

		@JvmName("toXorChars")
		private fun toXorChars(string: String): CharArray {
			val cs = string.toCharArray()
			if (cs.size < 2) {
				val i0 = 0
				cs[i0] = (cs[i0].code xor 0x1A).toChar()
			}
			return cs
		}

	}

	/**
	 * The argument is kept only if bit 0x1 of seen1 is set and getHolder() is non-null; seen1 = 0
	 * always yields null.
	 */
	constructor(seen1: Int, @Gr("eua_accepted_version") acceptedVersion: String?, serializationConstructorMarker: Il?) : this(
		if ((seen1 and 0x1) == 0 || getHolder() == null) null else acceptedVersion,
	)

	override fun toString(): String {
		return StringBuilder().append(strings[1]).append(acceptedVersion).append("").toString()
	}

	override fun hashCode(): Int {
		return acceptedVersion?.hashCode() ?: 0
	}

	override fun equals(other: Any?): Boolean {
		return if (this !== other) {
			if (other is EulaAcceptance) {
				acceptedVersion == other.acceptedVersion
			} else {
				false
			}
		} else true
	}

}
