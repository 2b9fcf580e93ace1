/*
 * Immutable pair of the auto-update flag and the highest quality level an update may have,
 * compared against each entry's quality in UpdateChecker. Equality, hashing and toString are based
 * on the two values.
 */
package com.jetbrains.toolbox

class UpdateSettings(val isAutoUpdate: Boolean, val qualityLevel: Int)
{

	override fun equals(other: Any?) = other is UpdateSettings && (this === other || isAutoUpdate == other.isAutoUpdate && qualityLevel == other.qualityLevel)

	/**
	 * For isAutoUpdate true and qualityLevel 2 the hash is 31*1 + 2 = 33; with false it is just
	 * the level.
	 */
	override fun hashCode() = 31 * (if (isAutoUpdate) 1 else 0) + qualityLevel.hashCode()

	/**
	 * Slot 1 labels the flag and slot 0 labels the level.
	 */
	override fun toString() = strings[1] + isAutoUpdate + strings[0] + qualityLevel + ""

	companion object
	{

		// String constants are kept XOR-encoded and decoded when the class is loaded.
		private val strings: Array<String> = Array(2) { "" }.also { table ->
			readSegment(table, 0, "", 15, 29)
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
				// The character after each chunk gives the length of the next one.
				length = data[pos].code
			}
		}

		private fun toChars(s: String): CharArray
		{
			val chars = s.toCharArray()
			if (chars.size < 2)
			{
				// Longer chunks reach decodeString unchanged.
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
					0 -> 27
					1 -> 48
					2 -> 46
					3 -> 68
					4 -> 81
					5 -> 127
					else -> 122
				}
				// XOR with the same value restores the original, and the mask cycles every seven
				// positions, so the same table of masks decodes every chunk.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
