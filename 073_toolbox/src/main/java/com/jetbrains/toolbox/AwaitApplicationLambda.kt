/*
 * Wraps a ProgressController in a suspend callable that takes Unit and starts the controller when
 * it is invoked, so it can be passed where a Unit-accepting suspend function is expected. The
 * companion builds a two-entry string table by splitting a packed string into length-prefixed
 * chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

internal class AwaitApplicationLambda(val source: ProgressController) {
	/**
	 * The Unit argument is ignored, and the call does nothing but delegate to start.
	 */
	suspend operator fun invoke(it: Unit) {
		source.start()
	}

	companion object {
		@Suppress("UNCHECKED_CAST")
		private val lookupStrings: Array<String> = run {
			val encoded = ""
			val result = arrayOfNulls<String>(2)

			fun decodeChars(input: String) = input.toCharArray().also {
				if (it.size < 2) it[0] = (it[0].code xor 9).toChar()
			}

			fun decodeString(groupIndex: Int, charArray: CharArray) = charArray.apply {
				var index = groupIndex

				for (i in indices) {
					val xorValue = when (i % 7) {
						0 -> 49
						1 -> 34
						2 -> 78
						3 -> 33
						4 -> 64
						5 -> 22
						else -> 9
					}
					// Each char is XORed with the group index XOR a value picked by its position
					// modulo 7, so the key pattern repeats every seven characters.
					this[i] = (this[i].code xor (index xor xorValue)).toChar()
				}
			}.concatToString().intern()

			// Every chunk after the first is preceded by its length, stored as a single char
			var count = 0
			var chunkLength = 10
			var offset = -1
			while (true) {
				offset++
				result[count++] = decodeString(78, decodeChars(encoded.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset >= encoded.length) break
				chunkLength = encoded[offset].code
			}
			result as Array<String>
		}
	}
}
