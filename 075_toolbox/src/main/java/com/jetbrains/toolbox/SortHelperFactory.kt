/*
 * Builds a SortHelper by reading an entry from the container under a decoded key, converting it
 * with toObject and wrapping the result. The key table is decoded once in the companion's init.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class SortHelperFactory {

	fun create(container: fR): SortHelper {
		val root = container.a(strings[1])
		val props = toObject(root)
		return SortHelper(props)
	}

	companion object {
		private var strings: Array<String> = arrayOf()

		// Decodes the string table.
		init {
			val src = ""
			val rs = Array(2) { "" }
			var index = 0
			var pos = -1
			// The first segment is eight chars long; each later length is read from the char just
			// before its segment.
			var size = 8
			while (true) {
				pos++
				rs[index++] = decryptString(66, xorChars(src.substring(pos, pos + size)))
				pos += size
				if (pos < src.length) {
					size = src[pos].toInt()
				} else break
			}
			strings = rs
		}

		private fun xorChars(s: String): CharArray {
			val r = s.toCharArray()
				if (2 > r.size) {
				r[0] = (r[0].toInt() xor 0x56).toChar()
			}
			return r
		}

		private fun decryptString(key: Int, input: CharArray): String {
			for (idx in input.indices) {
				val ch = input[idx]
				val mask = when (idx % 7) {
					0 -> 0x1c
					1 -> 0x22
					2 -> 0x55
					3 -> 0x71
					4 -> 0x2d
					5 -> 0x34
					else -> 0x56
				}
				input[idx] = (ch.toInt() xor (mask xor key)).toChar()
			}
			return String(input).intern()
		}
	}

}
