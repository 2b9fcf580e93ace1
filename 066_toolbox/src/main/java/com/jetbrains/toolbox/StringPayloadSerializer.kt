/*
 * Reads and writes RemoveDefaultOpenItemRequest as a one-element structure whose only element,
 * index 0, is the string id. The descriptor is built in init from names produced by the strings
 * getter. serialize delegates field writing to RemoveDefaultOpenItemRequest.write, and deserialize
 * records in seen whether id was read.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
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
object StringPayloadSerializer :
	HJ<RemoveDefaultOpenItemRequest> {

	override val descriptor: GB

	/**
	 * The count 1 must agree with the single a(...) call and with index 0, the only index
	 * deserialize accepts.
	 */
	init {
		val pluginDescriptor = H5(
			strings[1],
			this,
			1,
		)
		pluginDescriptor.a(
			strings[2],
			false,
		)
		descriptor = pluginDescriptor
	}

	override fun a(): Array<Gj<*>> = arrayOf<Gj<*>>(Il.b)

	override fun b(): Array<Gj<*>> = HK.a(this)

	override fun serialize(encoder: Hf, value: RemoveDefaultOpenItemRequest) {
		val mSerialDesc = this.descriptor
		val output = encoder.b(mSerialDesc)
		RemoveDefaultOpenItemRequest.write(value, output, mSerialDesc)
		output.a(mSerialDesc)
	}

	override fun deserialize(decoder: Hd): RemoveDefaultOpenItemRequest {
		val mSerialDesc = this.descriptor
		val strings = ApplicationStrings.getDecodedStrings()
		var seen = 0
		var id: String? = null
		val input_d: G9 = decoder.e(mSerialDesc)
		main@ while (true) {
			// When input.b() is true, id is read directly and seen becomes Int.MAX_VALUE. If
			// strings is null, reading stops there; otherwise index reading follows.
			if (input_d.b()) {
				id = input_d.i(mSerialDesc, 0)
				seen = Int.MAX_VALUE
				if (strings == null) break@main
			}
			while (true) {
				// Index -1 stops reading. Index 0 reads id, sets bit 1 and exits when strings is
				// non-null. Any other index is thrown through bo.
				when (val index = input_d.b(mSerialDesc)) {
					-1 -> break@main
					0 -> {
						id = input_d.i(mSerialDesc, 0)
						seen = seen or 1
						if (strings != null) break@main
					}
					else -> throw bo(index)
				}
			}
		}
		input_d.a(mSerialDesc)
		return RemoveDefaultOpenItemRequest(seen, id, null)
	}

	// Decodes the serial names used by this serializer.
	private val strings: Array<String>
		/**
		 * Uses the same chunk walk as the other serializers. It fills five slots, starting with
		 * key 5 and i 13, then switches to key 7 and i 108 for the second pass.
		 */
		private get() {
			val string = arrayOfNulls<String>(5)
			var idx = 0
			var code: String = ""
			var len1 = code.length
			var key = 5
			var j = -1
			outer@ while (true) {
				var i = 13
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
					i = 108
					j++
					chunk = code.substring(j, j + key)
					stage = 0
				}
			}
			return string as Array<String>
		}

	/**
	 * Each character is XORed with lineValue and with the table entry for its position modulo 7;
	 * the string is interned.
	 */
	private fun decryptString(lineValue: Int, char: CharArray): String {
		for (i in char.indices) {
			var char1 = char[i]
			var i1 = i % 7
			var c = 0
			c = when (i1) {
				0 -> 117
				1 -> 68
				2 -> 21
				3 -> 92
				4 -> 64
				5 -> 46
				else -> 42
			}
			var chari: Char = (char1.code xor lineValue xor c).toChar()
			char[i] = chari
		}
		return String(char).intern()
	}

	/**
	 * A one-character chunk is also XORed with 42, the table's last entry.
	 */
	private fun decodeChars(code: String): CharArray {
		val chars = code.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 42).toChar()
		}
		return chars
	}
}
