/*
 * Holds the outcome of one update check: the automatic-install flag, the chosen descriptor and the
 * version-check message. Instances are compared and hashed by value over all three fields. The
 * text form joins labels from a four-entry table that is decoded from two chunk segments, with
 * keys 5 and 93.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor

class UpdateCheck(private val updateEnabled: Boolean, val patch: AppDescriptor?, val result: VersionCheckMessage) {

	override fun toString(): String {
		return S[3] + updateEnabled + S[0] + patch + S[2] + result + ""
	}

	override fun hashCode(): Int {
		// Mixes the same three fields that equals compares, so equal checks hash equally. For
		// example, true with a null patch gives 1*31 + 0 = 31, and the final value is then 31*31
		// plus the result's hash.
		var result = if (updateEnabled) 1 else 0
		result = result * 31 + (patch?.hashCode() ?: 0)
		return result * 31 + this.result.hashCode()
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is UpdateCheck) return false
		return updateEnabled == other.updateEnabled
				&& patch == other.patch
				&& result == other.result
	}

	companion object {
		private val S: Array<String> = decodeAll()

		// Rebuilds the string table from its two packed, length-prefixed segments.
		private fun decodeAll(): Array<String> {
			val strings: Array<String> = Array(4) { "" }
			// unpack returns the next free slot, so the strings from the second segment land
			// directly after those from the first.
			val next = unpack("", '\r'.code, 5, strings, 0)
			unpack("", '\b'.code, 93, strings, next)
			return strings
		}

		private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String>, start: Int): Int {
			var index = start
			var chunkLength = firstLength
			var pos = -1
			while (true) {
				pos++
				into[index++] = decode(key, prepare(packed.substring(pos, pos + chunkLength)))
				pos += chunkLength
				if (pos >= packed.length) {
					return index
				}
				chunkLength = packed[pos].code
			}
		}

		private fun prepare(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x5d).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 51
					1 -> 82
					2 -> 41
					3 -> 9
					4 -> 41
					5 -> 55
					else -> 93
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
