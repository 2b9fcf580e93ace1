/*
 * Reads and writes TripleStringPayload as three string elements at indices 0, 1 and 2, held in
 * deserialize as id, issuer and subject. serialize wraps TripleStringPayload.write between
 * encoder.b and out.a on the descriptor. deserialize sets one seen bit per field (1, 2 and 4) and
 * passes the mask with the fields to the payload constructor. The structure and element names come
 * from slots 3, 0, 1 and 6 of the strings getter.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

@Deprecated(
	message = "This synthesized declaration should not be used directly",
	level = DeprecationLevel.HIDDEN,
)
object TripleStringPayloadSerializer : HJ<TripleStringPayload> {
	/**
	 * The count 3 matches the three a(...) calls, whose order fixes indices 0, 1 and 2.
	 */
	override val descriptor: GB = H5(
		strings[3],
		this,
		3,
	).apply {
		a(
			strings[0],
			false,
		)
		a(
			strings[1],
			false,
		)
		a(
			strings[6],
			false,
		)
	}

	/**
	 * One Il.b per element, in index order, since all three elements are strings.
	 */
	override fun a(): Array<Gj<*>> = arrayOf<Gj<*>>(
		Il.b,
		Il.b,
		Il.b,
	)

	override fun b(): Array<Gj<*>> = HK.a(this)

	override fun serialize(encoder: Hf, value: TripleStringPayload) {
		val mSerialDesc: GB = descriptor
		val out: Hb = encoder.b(mSerialDesc)
		TripleStringPayload.write(value, out, mSerialDesc)
		out.a(mSerialDesc)
	}

	override fun deserialize(decoder: Hd): TripleStringPayload {
		val strings = ApplicationStrings.getDecodedStrings()
		val mSerialDesc: GB = descriptor
		var seen: Int
		var id: String? = null
		var issuer: String? = null
		var subject: String? = null
		val input: G9 = decoder.e(mSerialDesc)
		seen = 0
		main@ while (true) {
			// When input.b() is true, all three fields are read by fixed index and seen becomes
			// Int.MAX_VALUE. If strings is null, reading ends here.
			if (input.b()) {
				id = input.i(mSerialDesc, 0)
				issuer = input.i(mSerialDesc, 1)
				subject = input.i(mSerialDesc, 2)
				seen = Int.MAX_VALUE
				if (strings == null) break@main
			}
			while (true) {
				// With strings non-null, an index reads its own field and every later one, then
				// exits; for example, index 1 reads issuer and subject, giving seen 2 or 4 = 6.
				// With strings null, each index reads only its own field until -1 arrives. Any
				// unknown index is thrown through bo.
				when (val index = input.b(mSerialDesc)) {
					-1 -> break@main
					0 -> {
						id = input.i(mSerialDesc, 0)
						seen = seen or 1
						if (strings != null) {
							issuer = input.i(mSerialDesc, 1)
							seen = seen or 2
							subject = input.i(mSerialDesc, 2)
							seen = seen or 4
							break@main
						}
					}
					1 -> {
						issuer = input.i(mSerialDesc, 1)
						seen = seen or 2
						if (strings != null) {
							subject = input.i(mSerialDesc, 2)
							seen = seen or 4
							break@main
						}
					}
					2 -> {
						subject = input.i(mSerialDesc, 2)
						seen = seen or 4
						if (strings != null) break@main
					}
					else -> throw bo(index)
				}
			}
		}
		input.a(mSerialDesc)
		return TripleStringPayload(seen, id, issuer, subject, null)
	}

	// Decodes the serial names used by this serializer.
	private val strings: Array<String>
		/**
		 * Fills seven slots by the same chunk walk, starting with key 7 and i 85, then using key 7
		 * and i 54 for the second pass.
		 */
		private get() {
			val string = arrayOfNulls<String>(7)
			var idx = 0
			var code: String = ""
			var len1 = code.length
			var key = 7
			var j = -1
			outer@ while (true) {
				var i = 85
				++j
				var chunk = code.substring(j, j + key)
				var stage = -1
				while (true) {
					val l = i
					val decodeChars = decodeChars(chunk)
					val nr = decryptString(l, decodeChars)
					if (stage == 0) {
						string[idx++] = nr
						j += key
						if (j >= len1) {
							break@outer
						}
						key = code[j].code
					} else {
						string[idx++] = nr
						j += key
						if (j < len1) {
							key = code[j].code
							continue@outer
						}
						code = ""
						len1 = code.length
						key = 7
						j = -1
					}
					i = 54
					j++
					chunk = code.substring(j, j + key)
					stage = 0
				}
			}
			return string as Array<String>
		}

	/**
	 * XORs each character with lineValue and with the table entry at its position modulo 7, then
	 * interns the result.
	 */
	private fun decryptString(lineValue: Int, char: CharArray): String {
		for (i in char.indices) {
			var char1 = char[i]
			var i1 = i
			var c = 0
			c = when (i1 % 7) {
				0 -> 125
				1 -> 9
				2 -> 33
				3 -> 45
				4 -> 27
				5 -> 45
				else -> 46
			}
			var chari: Char = (char1.code xor lineValue xor c).toChar()
			char[i] = chari
		}
		return String(char).intern()
	}

	/**
	 * Only one-character chunks get the further XOR with 46, the table's last entry.
	 */
	private fun decodeChars(code: String): CharArray {
		val chars = code.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 46).toChar()
		}
		return chars
	}
}
