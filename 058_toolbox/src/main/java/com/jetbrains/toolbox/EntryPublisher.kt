/*
 * Writes a user id into a ConfigStore. The id is a string field of the held item, and the field's
 * key comes from a class-level string table. That table is unpacked once when the companion is
 * initialised, so it exists before any invoke runs.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class EntryPublisher(private val item: fR) : (ConfigStore) -> Unit {
	override fun invoke(configStore: ConfigStore) {
		configStore.setUserId(JsonHelper.getStringOr(item.a(strings[1])))
	}

	companion object {
		private val strings: Array<String>

		init {
			val ss = arrayOfNulls<String>(2)
			var ssi = 0
			val s = ""
			val length = s.length
			var chr = 12.toChar()
			var ci = -1

			// Packed segments; each segment after the first is prefixed by its length.
			while (true) {
				ci++
				ss[ssi++] = decodeString(73, s.substring(ci, ci + chr.toInt()).toCharArrayPadded())
				// Skip past the segment; the char there, if any, holds the next segment's length.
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
				c[0] = ((c[0].toInt() xor 57).toChar())
			}
			return c
		}

		private fun decodeString(key: Int, byteArray: CharArray): String {
			val byteArrayLength = byteArray.size
			for (i in 0 until byteArrayLength) {
				// The mask is key xor the entry for i % 7, so index 8 reuses the entry for 1.
				byteArray[i] = ((byteArray[i].toInt() xor (key xor when (i % 7) {
					0 -> 35
					1 -> 99
					2 -> 14
					3 -> 69
					4 -> 41
					5 -> 66
					else -> 57
				})).toChar())
			}
			return String(byteArray).intern()
		}
	}
}
