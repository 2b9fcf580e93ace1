/*
 * Accepts directories whose name satisfies a Bn built from the constructor prefix followed by
 * strings[2].
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.Bn

internal class PrefixDirectoryFilter(private val prefix: String) : FileFilter {
	override fun accept(pathname: File): Boolean {
		val name = pathname.name
		// The Bn is rebuilt on every call rather than kept in a field.
		val pattern = Bn(prefix + strings[2])
		// The name test runs first, so isDirectory queries the file system only for names that
		// pass.
		return pattern.a(name) && pathname.isDirectory
	}

	companion object {
		private val strings = buildStrings()

		// Decodes the packed string table; every chunk after the first is preceded by a char holding its length
		@Suppress("UNCHECKED_CAST")
		private fun buildStrings(): Array<String> {
			val result = arrayOfNulls<String>(3)
			var count = 0
			val blob = ""
			val length = blob.length
			// The first chunk is two chars long; with start at -1 the loop reads indices 0 to 1,
			// then treats the char at index 2, if there is one, as the next length.
			var chunk = 2
			var start = -1
			while (true) {
				start++
				result[count++] = decode(53, toChars(blob.substring(start, start + chunk)))
				start += chunk
				if (start >= length) break
				chunk = blob[start].code
			}
			return result as Array<String>
		}

		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2)
				chars[0] = (chars[0].code xor 0x47).toChar()
			return chars
		}

		private fun decode(seed: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val key = when (i % 7) {
					0 -> 101
					1 -> 62
					2 -> 22
					3 -> 105
					4 -> 6
					5 -> 99
					else -> 71
				}
				chars[i] = (chars[i].code xor (seed xor key)).toChar()
			}
			return String(chars).intern()
		}
	}
}
