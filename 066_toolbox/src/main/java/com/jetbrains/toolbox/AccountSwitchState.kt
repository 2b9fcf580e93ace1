/*
 * Holds the accountId carried by an action, plus a constructor and a static write routine that
 * work as a pair. The constructor receives a bitmask of the fields that were supplied and throws
 * when accountId is missing. write emits the base-class fields first, then accountId as element 0.
 * A string table is built once, when the companion initializes, and supplies the message for the
 * thrown error.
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
@Gp("jbAccountSwitch")
class AccountSwitchState : AbstractAction {
	val accountId: String

	@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
	constructor(seen1: Int, accountId: String?, serializationConstructorMarker: Ij?) : super(seen1, null) {
		// Bit 0 of seen1 marks accountId as present. Without it the constructor throws before any
		// field is assigned.
		if ((seen1 and 1) == 0) {
			throw bn(strings[0])
		} else {
			// Even with bit 0 set, a null accountId still fails here through the !! operator.
			this.accountId = accountId!!
		}
	}

	companion object {
		private val strings: Array<String> = unpackStrings()

		@JvmStatic
		fun write(self: AccountSwitchState, output: Hb, serialDesc: GB) {
			// The superclass fields go out before this class's own field, whose element index is 0
			// in serialDesc.
			AbstractAction.write(self, output, serialDesc)
			output.a(serialDesc, 0, self.accountId)
		}

		// Splits two length-prefixed blobs into the string table, each blob with its own key.
		private fun unpackStrings(): Array<String> {
			// The size 4 must match the total chunk count across both blobs, because count grows
			// by one per chunk.
			val table = arrayOfNulls<String>(4)
			var count = 0
			var blob = ""
			var blobLength = blob.length
			// Each blob is a run of chunks, and the char just before each chunk gives its length.
			// With length 7 and index -1, the first chunk is chars 0..6, index lands on 7, and
			// char 7 holds the next length.
			var chunkLength = '\u0007'.code
			var key = 85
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
				// When the first blob runs out, the loop resets to the second blob with its own
				// first length and key. secondBlob makes the next run-out end the loop.
				blob = ""
				blobLength = blob.length
				chunkLength = '\u0004'.code
				index = -1
				key = 105
				secondBlob = true
			}
			@Suppress("UNCHECKED_CAST")
			return table as Array<String>
		}

		// Prepares an obfuscated string constant for decoding.
		private fun prepareChars(s: String): CharArray {
			val chars = s.toCharArray()
			// Only a one-char array gets this extra fixed XOR. Longer arrays pass through
			// unchanged.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x5d).toChar()
			}
			return chars
		}

		// Decodes an obfuscated string constant with a position-dependent XOR mask.
		private fun decodeChars(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The mask repeats every 7 positions and is XORed with key, so one char maps
				// differently by position and by key.
				val mask = when (index % 7) {
					0 -> 53
					1 -> 60
					2 -> 107
					3 -> 93
					4 -> 104
					5 -> 9
					else -> 93
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
