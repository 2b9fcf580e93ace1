/*
 * Adds an entry to the dispatcher, keyed by table entry 2. Its value is an object pairing the
 * application's instance id with the received string. The four-entry table is unpacked in two
 * passes: first a packed block with key 57, then a second block with key 12.
 */
package com.jetbrains.toolbox

internal class NameSender(private val dispatcher: CommandDispatcher) : (String) -> Unit {
	override fun invoke(s: String) {
		CommandDispatcher.addEntry(
			dispatcher, strings[2], JsonHelper.createObject(
				strings[0] to CommandDispatcher.getApplication(dispatcher).getInstanceId(),
				strings[3] to s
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
			var key = 57
			var chr = 8.toChar()
			var ci = -1

			// Two packed blocks of segments; each segment after the first is prefixed by its length.
			while (true) {
				ci++
				ss[ssi++] = decodeString(key, s.substring(ci, ci + chr.toInt()).toCharArrayPadded())
				ci += chr.toInt()
				if (ci < length) {
					chr = s[ci]
					continue
				}
				// Key 12 marks the second block, so reaching its end stops the loop; otherwise the
				// cursor, length and key are reset to read the second block.
				if (key == 12) {
					break
				}
				s = ""
				length = s.length
				key = 12
				chr = 26.toChar()
				ci = -1
			}
			strings = ss as Array<String>
		}

		// Single-character strings get an extra mask.
		private fun String.toCharArrayPadded(): CharArray {
			val c = this.toCharArray()
			// Only segments of a single char get this extra mask.
			if (c.size < 2) {
				c[0] = ((c[0].toInt() xor 39).toChar())
			}
			return c
		}

		private fun decodeString(key: Int, byteArray: CharArray): String {
			val byteArrayLength = byteArray.size
			for (i in 0 until byteArrayLength) {
				byteArray[i] = ((byteArray[i].toInt() xor (key xor when (i % 7) {
					0 -> 125
					1 -> 54
					2 -> 44
					3 -> 109
					4 -> 87
					5 -> 103
					else -> 39
				})).toChar())
			}
			return String(byteArray).intern()
		}
	}
}
