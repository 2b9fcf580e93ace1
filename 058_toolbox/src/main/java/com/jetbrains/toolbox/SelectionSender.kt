/*
 * Adds a dispatcher entry for a product selection. The object pairs the product entry's node with
 * the item from the request pair, under keys taken from a four-entry string table. That table
 * comes from two packed blocks decoded in turn: first with key 20 and a first segment length of
 * 36, then with key 73 and length 17.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class SelectionSender(private val dispatcher: CommandDispatcher) : (Pair<ProductEntry, fR>) -> Unit {
	override fun invoke(request: Pair<ProductEntry, fR>) {
		val productEntry = request.first
		val value = request.second
		CommandDispatcher.addEntry(
			dispatcher, strings[1], JsonHelper.createObject(
				strings[3] to productEntry.getNode(),
				strings[2] to value
			)
		)
	}

	companion object {
		private lateinit var strings: Array<String>

		init {
			val ss = arrayOfNulls<String>(4)
			var ssi = 0
			var s = ""
			var length = s.length
			var key = 20
			var chr = 36.toChar()
			var ci = -1

			// Two packed blocks of segments; each segment after the first is prefixed by its length.
			while (true) {
				ci++
				ss[ssi++] = decodeString(key, s.substring(ci, ci + chr.toInt()).toCharArrayPadded())
				ci += chr.toInt()
				// More segments remain in this block, so read the next length and continue.
				if (ci < length) {
					chr = s[ci]
					continue
				}
				if (key == 73) {
					break
				}
				s = ""
				length = s.length
				key = 73
				chr = 17.toChar()
				ci = -1
			}
			strings = ss as Array<String>
		}

		// Single-character strings get an extra mask.
		private fun String.toCharArrayPadded(): CharArray {
			val c = this.toCharArray()
			if (c.size < 2) {
				c[0] = ((c[0].toInt() xor 51).toChar())
			}
			return c
		}

		private fun decodeString(key: Int, byteArray: CharArray): String {
			val byteArrayLength = byteArray.size
			// For example, index 9 uses the entry for 9 % 7 = 2, so its mask is key xor 20.
			for (i in 0 until byteArrayLength) {
				byteArray[i] = ((byteArray[i].toInt() xor (key xor when (i % 7) {
					0 -> 108
					1 -> 73
					2 -> 20
					3 -> 6
					4 -> 107
					5 -> 74
					else -> 51
				})).toChar())
			}
			return String(byteArray).intern()
		}
	}
}
