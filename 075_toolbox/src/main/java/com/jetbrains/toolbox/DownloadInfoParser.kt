/*
 * Applies a pattern built from decoded text to one source string at construction and exposes
 * pieces of the result through getters. The companion's init decodes the pattern before any
 * instance exists, so strings[0] is ready when regex is built. match is computed once and may be
 * null, in which case each getter returns null, or an empty string for the version.
 */
package com.jetbrains.toolbox

import kotlin.text.B0
import kotlin.text.B3

class DownloadInfoParser(source: String)
{
	private val regex = B3(strings[0]!!)
	private val match: B0? = regex.c(source)

	fun getVersion():String
	{
		// Index 2 is read for the version. A null anywhere in the chain falls back to an empty
		// string instead of null.
		return match?.c()?.a(2)?.a() ?: ""
	}

	fun getDownloadUrl():String?
	{
		return match?.c()?.a(7)?.a()
	}

	fun getChecksum():String?
	{
		return match?.c()?.a(8)?.a()
	}

	fun getFileName():String?
	{
		return match?.c()?.a(11)?.a()
	}

	companion object
	{
		private val strings = arrayOfNulls<String>(2)

		init
		{
			decodeBlob("", 0xE7, 0x43)
		}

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
				chars[0] = (chars[0].toInt() xor 0x7D).toChar()
			}
			for (i in chars.indices)
			{
				val mask = when (i % 7)
				{
					0 -> 0x03
					1 -> 0x73
					2 -> 0x0F
					3 -> 0x74
					4 -> 0x34
					5 -> 0x07
					else -> 0x7D
				}
				chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
