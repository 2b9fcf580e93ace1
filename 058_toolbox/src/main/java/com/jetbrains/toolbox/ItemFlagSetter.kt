/*
 * Passes the held item's string field, table entry 2 and the boolean to ConfigStore.setFlag. The
 * three-entry table is built once at class initialisation from packed segments, each after the
 * first prefixed by its length.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ItemFlagSetter(private val item: fR, private val flag: Boolean) : (ConfigStore) -> Unit {
	override fun invoke(configStore: ConfigStore) {
		configStore.setFlag(JsonHelper.getStringOr(item.a(strings[0])), strings[2], flag)
	}

	companion object {
		private val strings: Array<String>

		init {
			val ss = arrayOfNulls<String>(3)
			var ssi = 0
			val s = ""
			val length = s.length
			// Length of the first segment; later lengths are read from the packed string itself.
			var chr = 9.toChar()
			var ci = -1

			// Packed segments; each segment after the first is prefixed by its length.
			while (true) {
				ci++
				ss[ssi++] = decodeString(42, s.substring(ci, ci + chr.toInt()).toCharArrayPadded())
				ci += chr.toInt()
				if (ci >= length) {
					break
				}
				chr = s[ci]
			}
			strings = ss as Array<String>
		}

		// Single-character strings get an extra mask.
		private fun String.toCharArrayPadded(): CharArray {
			val c = this.toCharArray()
			if (c.size < 2) {
				c[0] = ((c[0].toInt() xor 73).toChar())
			}
			return c
		}

		private fun decodeString(key: Int, byteArray: CharArray): String {
			val byteArrayLength = byteArray.size
			for (i in 0 until byteArrayLength) {
				// Each char is XORed with key xor the entry chosen by i % 7, so positions 0 and 7
				// share a mask.
				byteArray[i] = ((byteArray[i].toInt() xor (key xor when (i % 7) {
					0 -> 25
					1 -> 100
					2 -> 91
					3 -> 36
					4 -> 75
					5 -> 40
					else -> 73
				})).toChar())
			}
			return String(byteArray).intern()
		}
	}
}
