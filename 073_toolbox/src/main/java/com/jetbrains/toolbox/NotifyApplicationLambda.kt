/*
 * Forwards a change notification. When the class is invoked with a ProductInfo, it calls
 * onItemChanged with the stored BuildInfo and the tracker's current item. Because currentItem is
 * read at call time and not at construction, a tracker that changes in between passes its newer
 * item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.UpdateStateTracker

internal class NotifyApplicationLambda(
	val item: BuildInfo,
	val local: UpdateStateTracker,
) {
	suspend operator fun invoke(productInfo: ProductInfo) {
		productInfo
			.onItemChanged(item, local.currentItem)
	}

	private companion object {
		@Suppress("UNCHECKED_CAST")
		private val lookupStrings: Array<String> = run {
			val encoded = ""
			val result = arrayOfNulls<String>(2)

			fun decodeChars(input: String) = input.toCharArray().also {
				// Only a one-character chunk gets this extra XOR, which is applied before the
				// per-position decoding in decodeString.
				if (it.size < 2) it[0] = (it[0].code xor 106).toChar()
			}

			fun decodeString(groupIndex: Int, charArray: CharArray) = charArray.apply {
				var index = groupIndex

				for (i in indices) {
					val xorValue = when (i % 7) {
						0 -> 105
						1 -> 38
						2 -> 82
						3 -> 46
						4 -> 37
						5 -> 84
						else -> 106
					}
					// The key is the group index XOR a value chosen by position modulo 7, and the
					// decoded string is interned.
					this[i] = (this[i].code xor (index xor xorValue)).toChar()
				}
			}.concatToString().intern()

			// Every chunk after the first is preceded by its length, stored as a single char
			var count = 0
			var chunkLength = 10
			var offset = -1
			while (true) {
				offset++
				result[count++] = decodeString(69, decodeChars(encoded.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset >= encoded.length) break
				chunkLength = encoded[offset].code
			}
			result as Array<String>
		}
	}
}
