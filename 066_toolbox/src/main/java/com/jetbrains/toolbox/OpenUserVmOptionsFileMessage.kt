/*
 * Carries a link and a path string as an AbstractAction. The companion's write sends the parent's
 * fields and then link and path at indices 0 and 1. The companion's init block fills
 * encodedStrings once. It walks packed characters as chunks headed by length chars and decodes
 * each chunk through unmaskChars and then decodeString.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gq
@Gp("openUserVmOptionsFile")
class OpenUserVmOptionsFileMessage(
		val link: String,
		val path: String
): AbstractAction() {

	@Suppress("unused")
	companion object {

		@JvmStatic
		fun write(self: OpenUserVmOptionsFileMessage, output: Hb, serialDesc: GB) {
			// The parent's fields are emitted before link and path.
			AbstractAction.write(self, output, serialDesc)
			output.a(serialDesc, 0, self.link)
			output.a(serialDesc, 1, self.path)
		}
		private lateinit var encodedStrings: Array<String>

		// Single-character chunks get an extra XOR before decoding.
		private fun unmaskChars(s: String): CharArray {
			val cs = s.toCharArray()
			if (cs.size < 2) {
				cs[0] = (cs[0].code xor 0x44).toChar()
			}
			return cs
		}

		// XORs each char with the seed and a key that cycles every 7 positions.
		private fun decodeString(i: Int, cs: CharArray): String {
			var length = cs.size
			var cs1 = cs
			var i1 = i
			var i2 = 0
			while (true) {
				val i3 = length
				val cs2 = cs1
				val i4 = i1
				length = i3
				if (i3 <= i2) {
					// The decoded chars live in the passed array, so the string is built from that
					// array and interned for sharing.
					return java.lang.String(cs1).intern()
				}
				val cs3 = cs1
				val i5 = i1
				val i6 = i2
				val c1 = cs3[i6]
				val i7 = when (i2 % 7) {
					0 -> 20
					1 -> 58
					2 -> 74
					3 -> 14
					4 -> 32
					5 -> 66
					else -> 68
				}
				// Within a chunk the seed never changes, while the key follows position modulo 7,
				// so position 11 reuses the key of position 4.
				cs3[i6] = (c1.code xor (i5 xor i7)).toChar()
				i2++
			}
		}
		// Splits the packed data into length-prefixed chunks and decodes each one.
		init {
			// Decoded strings are stored in chunk order, with i as the next free slot.
			val ss = Array<String>(5) { "" }
			var i = 0
			var s = ""
			var length = "".length
			var c1 = 4
			var i1 = -1
			l1@ while (true) {
				var i2 = 108
				i1++
				var s1 = s.substring(i1, i1 + c1)
				var i3 = -1
				while (true) {
					val i4 = i3
					// The first segment uses seed 108; once it runs out, state resets and the
					// second segment, marked by i3 = 0, uses seed 79.
					val s2 = decodeString(i2, unmaskChars(s1))
					if (i3 == 0) {
						ss[i] = s2
						i++
						i1 += c1
						if (i1 < length) {
							c1 = s[i1].code
						} else {
							// Set only after the second segment is consumed.
							encodedStrings = ss
							break@l1
						}
					} else {
						ss[i] = s2
						i++
						i1 += c1
						if (i1 < length) {
							// Example: the first chunk of length 4 occupies 0..3, leaving i1 at 4,
							// the length char for the next chunk, which starts at 5.
							c1 = s[i1].code
							continue@l1
						}
						s = ""
						length = s.length
						c1 = 7
						i1 = -1
					}
					i2 = 79
					i1++
					s1 = s.substring(i1, i1 + c1)
					i3 = 0
				}
			}
		}
	}
}
