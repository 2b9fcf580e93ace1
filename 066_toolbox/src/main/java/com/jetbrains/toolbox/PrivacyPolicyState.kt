/*
 * Holds two consent flags carried by an action, with a matching constructor and static write
 * routine. The constructor checks a bitmask of supplied fields and throws when either flag is
 * absent, checking privacyPolicyAccepted first. write emits the base-class fields, then the two
 * flags as elements 0 and 1 in that order. A string table, built once when the companion
 * initializes, gives each missing flag its own error message.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.JvmStatic

@Gq
@Gp("jbPrivacyPolicyAccepted")
class PrivacyPolicyState : AbstractAction {
	val privacyPolicyAccepted: Boolean
	val dataSharingAccepted: Boolean

	@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
	constructor(seen1: Int, privacyPolicyAccepted: Boolean, dataSharingAccepted: Boolean, serializationConstructorMarker: Ij?) : super(seen1, null) {
		// Bit 0 marks privacyPolicyAccepted. If it is clear, the constructor throws with table
		// entry 1 and never checks bit 1.
		if ((seen1 and 1) == 0) {
			throw bn(strings[1])
		} else {
			this.privacyPolicyAccepted = privacyPolicyAccepted
		}
		// Bit 1 marks dataSharingAccepted and uses entry 3. For example, seen1 = 3 sets both
		// flags, while seen1 = 1 throws here.
		if ((seen1 and 2) == 0) {
			throw bn(strings[3])
		} else {
			this.dataSharingAccepted = dataSharingAccepted
		}
	}

	companion object {
		private val strings: Array<String> = unpackStrings()

		@JvmStatic
		fun write(self: PrivacyPolicyState, output: Hb, serialDesc: GB) {
			AbstractAction.write(self, output, serialDesc)
			// The element indices 0 and 1 must follow the order of the fields in serialDesc.
			output.a(serialDesc, 0, self.privacyPolicyAccepted)
			output.a(serialDesc, 1, self.dataSharingAccepted)
		}

		// Splits two length-prefixed blobs into the string table, each blob with its own key.
		private fun unpackStrings(): Array<String> {
			// Five slots hold every chunk from both blobs.
			val table = arrayOfNulls<String>(5)
			var count = 0
			var blob = ""
			var blobLength = blob.length
			// The first blob's opening chunk is 6 chars long. Later lengths come from the char
			// before each chunk.
			var chunkLength = '\u0006'.code
			var key = 107
			var secondBlob = false
			var index = -1
			while (true) {
				index++
				table[count++] = decodeChars(key, prepareChars(blob.substring(index, index + chunkLength)))
				index += chunkLength
				if (index < blobLength) {
					chunkLength = blob[index].code
					continue
				}
				if (secondBlob) {
					break
				}
				// The second blob starts with a 10-char chunk and uses key 78. secondBlob ends the
				// loop when this blob runs out.
				blob = ""
				blobLength = blob.length
				chunkLength = '\n'.code
				index = -1
				key = 78
				secondBlob = true
			}
			@Suppress("UNCHECKED_CAST")
			return table as Array<String>
		}

		// Prepares an obfuscated string constant for decoding.
		private fun prepareChars(s: String): CharArray {
			val chars = s.toCharArray()
			// A one-char chunk gets an extra XOR with 0x43. Longer chunks pass through unchanged.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x43).toChar()
			}
			return chars
		}

		// Decodes an obfuscated string constant with a position-dependent XOR mask.
		private fun decodeChars(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 110
					1 -> 10
					2 -> 51
					3 -> 43
					4 -> 123
					5 -> 3
					else -> 67
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			// intern() returns the pooled instance, so equal decoded strings share one object.
			return String(chars).intern()
		}
	}
}
