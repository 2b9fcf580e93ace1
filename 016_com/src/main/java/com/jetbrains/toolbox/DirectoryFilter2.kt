/*
 * Accepts, as a FilenameFilter, only entries whose name passes a test against a decoded string
 * constant and that are directories on disk. The constant table is filled once in the init block,
 * before accept can run.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryFilter2 : FilenameFilter
{

	override fun accept(dir: File?, name: String): Boolean {
		// The name test runs first, so the File is built and the disk queried only for names that
		// pass it.
		return name.b(constants[1]) && File(dir, name).isDirectory
	}

	private val constants: Array<String>

	// String constants are kept XOR-encoded and decoded when the object is created.
	init
	{
		val table = Array(2, { "" })
		var index = 0
		val data = ""
		val length = data.length
		var chunkLength = 4
		// pos starts at -1 so the increment at the top of the loop lands on the first character;
		// after each chunk, the character at pos gives the next chunk's length.
		var pos = -1
		while (true) {
			pos++
			val decoded = decodeString(43, toChars(data.substring(pos, pos + chunkLength)))
			table[index++] = decoded
			pos += chunkLength
			if (pos >= length) {
				break
			}
			chunkLength = data[pos].code
		}
		this.constants = table
	}

	private fun toChars(s: String): CharArray
	{
		val chars = s.toCharArray()
		if (chars.size < 2)
		{
			// Only one-character chunks get this extra XOR before the positional masks are
			// applied.
			chars[0] = (chars[0].code xor 0x44).toChar()
		}
		return chars
	}

	private fun decodeString(key: Int, chars: CharArray): String
	{
		for (i in chars.indices)
		{
			val mask = when (i % 7)
			{
				0 -> 79
				1 -> 14
				2 -> 13
				3 -> 110
				4 -> 65
				5 -> 89
				else -> 68
			}
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
