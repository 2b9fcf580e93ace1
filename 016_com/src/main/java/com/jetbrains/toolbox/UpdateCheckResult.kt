/*
 * Holds the outcome of one update check: the auto-update flag, the chosen entry or null, and the
 * download task. Equality and hashing cover all three fields, and toString joins them with labels
 * from the decoded table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class UpdateCheckResult(private val available: Boolean, val update: EntryPath?, val task: fR)
{

	/**
	 * The identity check short-circuits the field comparison; update may be null, and == handles
	 * that.
	 */
	override fun equals(other: Any?) = other is UpdateCheckResult && (this === other || available == other.available && update == other.update && task == other.task)

	/**
	 * Standard 31-multiplier combination: with available true and update null the result is
	 * 31*(31*1+0) + task.hashCode(), that is 961 plus the task's hash.
	 */
	override fun hashCode() = 31 * (31 * (if (available) 1 else 0) + (update?.hashCode() ?: 0)) + task.hashCode()

	override fun toString() = strings[2] + available + strings[1] + update + strings[0] + task + ""

	companion object
	{

		// String constants are kept XOR-encoded and decoded when the class is loaded.
		private val strings: Array<String> = Array(4) { "" }.also { table ->
			val next = readSegment(table, 0, "", 8, 7)
			// The second segment starts at the index returned by the first, so the two calls fill
			// the four slots in order.
			readSegment(table, next, "", 42, 93)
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
				// The character after each chunk is read as the next chunk's length, so the data
				// alternates length characters and payload.
				length = data[pos].code
			}
		}

		private fun toChars(s: String): CharArray
		{
			val chars = s.toCharArray()
			if (chars.size < 2)
			{
				chars[0] = (chars[0].code xor 0x56).toChar()
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String
		{
			for (i in chars.indices)
			{
				val mask = when (i % 7)
				{
					0 -> 98
					1 -> 122
					2 -> 70
					3 -> 40
					4 -> 57
					5 -> 84
					else -> 86
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
