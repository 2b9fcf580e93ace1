/*
 * Describes a channel directory found on the local machine, with its application type, channel id,
 * and detected and installing flags. toApplicationIdAndChannel keeps only the type and id.
 * toString prefixes the directory with table entry 2. The companion's init builds that table at
 * class load in two passes with different keys, sending each piece through unmaskSingleChar and
 * then decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import java.io.File

data class LocalChannel(
	val isDetected: Boolean,
	val channelDirectory: File,
	val applicationType: String,
	val channelId: String,
	val isInstalling: Boolean
) {
	override fun toString(): String = "${stringTable[2]}$channelDirectory"

	fun toApplicationIdAndChannel() = ApplicationIdAndChannel(applicationType, channelId)

	companion object {

		private val stringTable: Array<String>

		init {
			val strings = Array(7) {
				""
			}
			var i = 0
			var encoded = ""
			var encodedLength = "".length
			var pieceLength = '\u0010'.toInt()
			var position = -1
			var key = 4
			var secondBlock = false

			// Each piece is prefixed by its length; the strings are spread over two blocks with different keys
			while (true) {
				position++
				val piece = encoded.substring(position, position + pieceLength)
				strings[i++] = decode(key, unmaskSingleChar(piece))
				position += pieceLength
				if (position < encodedLength) {
					pieceLength = encoded[position].toInt()
					continue
				}
				if (secondBlock) {
					break
				}
				encoded = ""
				encodedLength = "".length
				pieceLength = '\t'.toInt()
				position = -1
				key = 1
				secondBlock = true
			}
			stringTable = strings
		}

		private fun unmaskSingleChar(s: String): CharArray {
			val chars = s.toCharArray()
			// Only one-character pieces get this extra XOR with 0x48 before decode.
			if (chars.size < 2) {
				chars[0] = (chars[0].toInt() xor 0x48).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (j in chars.indices) {
				val mask = when (j % 7) {
					0 -> 79
					1 -> 79
					2 -> 19
					3 -> 80
					4 -> 36
					5 -> 37
					else -> 72
				}
				// The mask repeats every 7 chars, so index 7 reuses the index-0 mask; with key 4
				// that is 4 xor 79 = 75.
				chars[j] = (chars[j].toInt() xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
