/*
 * Filters file names by a fixed suffix taken from a decoded strings table, and the directory
 * argument is ignored.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object NameSuffixFilter : FilenameFilter {
	private val strings = buildStrings()
	override fun accept(dir: File?, name: String): Boolean {
		// The match is case-sensitive, because endsWith is called without ignoreCase.
		return name.endsWith(NameSuffixFilter.strings[0])
	}
	// Decodes the packed string table; every chunk after the first is preceded by a char holding its length
	@Suppress("UNCHECKED_CAST")
	private fun buildStrings(): Array<String> {
		val result = arrayOfNulls<String>(2)
		var count = 0
		val blob = ""
		val length = blob.length
		var chunk = 8
		var start = -1
		while (true) {
			start++
			result[count++] = decode(123, toChars(blob.substring(start, start + chunk)))
			start += chunk
			if (start >= length) break
			chunk = blob[start].code
		}
		return result as Array<String>
	}
	private fun toChars(text: String): CharArray {
		val chars = text.toCharArray()
		if (chars.size < 2)
			chars[0] = (chars[0].code xor 0x4E).toChar()
		return chars
	}
	/**
	 * Each char is XORed with seed xor a key picked by index mod 7, so indices 0, 7 and 14 share
	 * the first key; because XOR undoes itself, running the step twice gives back the input.
	 */
	private fun decode(seed: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val key = when (i % 7) {
				0 -> 109
				1 -> 92
				2 -> 77
				3 -> 40
				4 -> 89
				5 -> 77
				else -> 78
			}
			chars[i] = (chars[i].code xor (seed xor key)).toChar()
		}
		return String(chars).intern()
	}
}
