/*
 * Matches a whole source string against a regular expression taken from the decoded table and
 * exposes fixed capture groups as version, release date, download URL and checksum. If the string
 * does not match entirely, version is empty and the other three are null.
 */
package com.jetbrains.toolbox

class VersionMatcher(source: String)
{

	/**
	 * Also empty when the match exists but group 2 did not take part in it.
	 */
	val version: String
		get() = match?.groups?.get(2)?.value ?: ""

	/**
	 * Group numbers 2, 7, 8 and 11 depend on the layout of the pattern, so changing the pattern
	 * means checking these numbers.
	 */
	val releaseDate: String?
		get() = match?.groups?.get(7)?.value

	val downloadUrl: String?
		get() = match?.groups?.get(8)?.value

	val checksum: String?
		get() = match?.groups?.get(11)?.value

	/**
	 * pattern must stay above match, because property initializers run in declaration order and
	 * match reads it.
	 */
	private val pattern = Regex(strings[1])
	private val match = pattern.matchEntire(source)

	companion object
	{

		// String constants are kept XOR-encoded and decoded when the class is loaded.
		private val strings: Array<String> = Array(2) { "" }.also { table ->
			readSegment(table, 0, "", 6, 27)
		}

		private fun readSegment(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int
		{
			var index = start
			var length = firstLength
			var pos = -1
			while (true)
			{
				pos++
				table[index++] = decodeString(key, toChars(data.substring(pos, pos + length)))
				pos += length
				if (pos >= data.length)
				{
					return index
				}
				length = data[pos].code
			}
		}

		private fun toChars(s: String): CharArray
		{
			val chars = s.toCharArray()
			if (chars.size < 2)
			{
				chars[0] = (chars[0].code xor 0x7a).toChar()
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String
		{
			for (i in chars.indices)
			{
				val mask = when (i % 7)
				{
					0 -> 36
					1 -> 119
					2 -> 1
					3 -> 112
					4 -> 103
					5 -> 14
					else -> 122
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
