/*
 * Filters a directory listing down to subdirectories whose names start with a prefix decoded from
 * a blob when the object is first initialized. The init block fills strings before longLongest
 * copies slot 1. accept requires both the prefix match and a directory check on the resolved file.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryFilter2 : FilenameFilter
{
	private val strings = arrayOfNulls<String>(2)

	init
	{
		decodeBlob("", 4, 0x27)
	}

	// This must stay below the init block, because initializers run in textual order and moving it
	// up would capture null.
	private val longLongest: String? = strings[1]

	// Splits a blob into length-prefixed chunks and decodes each into strings
	private fun decodeBlob(blob: String, firstLength: Int, key: Int)
	{
		var count = 0
		var length = firstLength
		var index = -1
		while (true)
		{
			index++
			strings[count++] = decode(key, blob.substring(index, index + length))
			index += length
			if (index >= blob.length)
			{
				return
			}
			length = blob[index].toInt()
		}
	}

	// Reverses the per-character XOR applied to a chunk
	private fun decode(key: Int, chunk: String): String
	{
		val chars = chunk.toCharArray()
		if (chars.size < 2)
		{
			chars[0] = (chars[0].toInt() xor 0x35).toChar()
		}
		for (i in chars.indices)
		{
			val mask = when (i % 7)
			{
				0 -> 0x30
				1 -> 0x1B
				2 -> 0x4A
				3 -> 0x3D
				4 -> 0x5B
				5 -> 0x4B
				else -> 0x35
			}
			chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}

	override fun accept(dir: File?, name: String): Boolean
	{
		return name.startsWith(longLongest!!) && File(dir, name).isDirectory()
	}
}
