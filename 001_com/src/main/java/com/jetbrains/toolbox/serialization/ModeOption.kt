/*
 * Holds a single ConnectionMode, which defaults to UNKNOWN, and writes it as element 0 through
 * ConnectionModeSerializer. The companion also carries its own string table. It is unpacked when
 * the class loads, from two blobs with their own seeds and their own seven-value XOR cycle.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
data class ModeOption(
	@Required
	val mode: ConnectionMode = ConnectionMode.UNKNOWN
){
	companion object {

		/**
		 * Writes only the mode, at element index 0 of serialDesc, so the descriptor passed in must
		 * list mode first.
		 */
		@JvmStatic
		fun writeSelf(self: ModeOption, output: CompositeEncoder, serialDesc: SerialDescriptor) {
			output.encodeSerializableElement(serialDesc, 0, ConnectionModeSerializer, self.mode)
		}

		// Unpacks the string table: two blobs of chunks, each chunk followed by the length of the next one
		private val strings: Array<String> = run {
			// The size must match the total chunk count of both blobs, since count++ fills one
			// slot per chunk.
			val decoded = arrayOfNulls<String>(6)
			var count = 0
			var blob = ""
			var seed = 119
			var chunkLength = 10
			var position = -1
			var lastBlob = false
			while (true) {
				position++
				decoded[count++] = decodeStrings(seed, toXorChars(blob.substring(position, position + chunkLength)))
				position += chunkLength
				if (position < blob.length) {
					chunkLength = blob[position].code
					continue
				}
				// After the first blob, the second is read with seed 87 and a first chunk length
				// of 4; the loop stops after the second blob.
				if (lastBlob) break
				blob = ""
				seed = 87
				chunkLength = 4
				position = -1
				lastBlob = true
			}
			@Suppress("UNCHECKED_CAST")
			decoded as Array<String>
		}


		/**
		 * Each char is XORed with the seed combined with one of seven values chosen by i % 7, and
		 * the result is interned.
		 */
		private fun decodeStrings(seed: Int, cipherChars: CharArray): String {
			var i = 0
			val l = cipherChars.size
			while(l > i) {
				cipherChars[i] = (cipherChars[i].code xor (seed xor when(i % 7){
					0 -> 30
					1 -> 2
					2 -> 37
					3 -> 1
					4 -> 32
					5 -> 8
					else -> 37
				})).toChar()
				i++
			}
			return String(cipherChars).intern()
		}

		/**
		 * Only one-char chunks get an extra XOR with 37.
		 */
		private fun toXorChars(string: String): CharArray {
			val chars = string.toCharArray()
			if (chars.size < 2) chars[0] = (chars[0].code xor 37).toChar()
			return chars
		}

	}
}
