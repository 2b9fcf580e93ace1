/*
 * Cleans up after a pending task ends. On invocation it removes itemId from the reporter's task
 * ids and then tells the task queue that the item was removed. The Unit argument is ignored.
 */
package com.jetbrains.toolbox

internal class PendingActionRemovalLambda(
	private val errorReporter: ErrorReporter,
	private val itemId: String,
) {
	suspend operator fun invoke(onExit: Unit) {
		// The id is removed before the notification is sent, so anything that reacts to
		// notifyRemoved and reads taskIds already sees the id gone.
		errorReporter.taskIds.remove(itemId)
		errorReporter.taskQueue.notifyRemoved(itemId)
	}

	companion object {
		@Suppress("UNCHECKED_CAST")
		private val lookupStrings: Array<String> = run {
			val encoded = ""
			val result = arrayOfNulls<String>(2)

			fun decodeChars(input: String) = input.toCharArray().also {
				if (it.size < 2) it[0] = (it[0].code xor 53).toChar()
			}

			fun decodeString(groupIndex: Int, charArray: CharArray) = charArray.apply {
				var index = groupIndex

				for (i in indices) {
					val xorValue = when (i % 7) {
						0 -> 66
						1 -> 123
						2 -> 42
						3 -> 34
						4 -> 100
						5 -> 88
						else -> 53
					}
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
