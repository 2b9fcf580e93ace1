/*
 * Reacts to a check reason by copying the repository's current state into operationLock and
 * refreshing the selected item. onStateChanged reads the control flags and current state, calls
 * setOptions, and then branches on the reason. A user request also shows a summary notification.
 * Local-feed and project reasons copy the matching entry lists, and any other reason only
 * refreshes. Whether project entries are copied for user requests and local-feed updates depends
 * on controlFlags() returning null.
 */
package com.jetbrains.toolbox

internal class StateUpdateHandler(private val hub: ServiceHub) : (CheckReason) -> Unit {
	companion object {
		private val messages = initMessages()

		// Decodes the message table from two packed, length-prefixed strings.
		@JvmStatic
		private fun initMessages(): Array<String?> {
			val result = arrayOfNulls<String>(5)
			var count = 0
			var packed = ""
			var packedLength = "".length
			var chunkLength = '\u0014'.code
			// pos starts one before the first chunk and is incremented before each slice.
			var pos = -1
			outer@ while (true) {
				// Chunks of the first packed string are decoded with key 19; the reset path below
				// switches to key 84 for the second string.
				var key = 19
				pos++
				var chunk = packed.substring(pos, pos + chunkLength)
				var stage = -1
				while (true) {
					val decoded = decode(key, toChars(chunk))
					when (stage) {
						0 -> {
							result[count++] = decoded
							pos += chunkLength
							if (pos < packedLength) {
								chunkLength = packed[pos].code
							} else {
								return result
							}
						}
						else -> {
							result[count++] = decoded
							pos += chunkLength
							if (pos < packedLength) {
								chunkLength = packed[pos].code
								continue@outer
							}
							// Switching to the second packed string resets pos to -1 and sets its
							// first chunk length to 6.
							packed = ""
							packedLength = ""
								.length
							chunkLength = '\u0006'.code
							pos = -1
						}
					}
					key = 84
					pos++
					chunk = packed.substring(pos, pos + chunkLength)
					// From here the loop stays in stage 0. It stores each chunk, reads the next
					// length, and returns the table when pos passes the end.
					stage = 0
				}
			}
		}

		@JvmStatic
		private fun toChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 12).toChar()
			}
			return charArray
		}

		@JvmStatic
		private fun decode(n: Int, charArray: CharArray): String {
			var idx = 0
			val len = charArray.size
			while (idx < len) {
				charArray[idx] = (charArray[idx].code xor (n xor when (idx % 7) {
					0 -> 125
					1 -> 43
					2 -> 38
					3 -> 61
					4 -> 21
					5 -> 28
					else -> 12
				})).toChar()
				idx++
			}
			return String(charArray).intern()
		}
	}

	override fun invoke(p1: CheckReason) = onStateChanged(p1)

	fun onStateChanged(reason: CheckReason) {
		// flags is only compared with null, and a non-null value skips copying project entries in
		// both branches that test it.
		val flags = ProductDescriptor.controlFlags()
		val entries = hub.repository.getCurrentState()
		// setOptions runs before the branch, so every reason triggers it, including reasons that
		// only refresh.
		hub.operationLock.setOptions()
		var text = ""
		when (reason) {
			CheckReason.USER_REQUEST -> {
				// Example: for count 3 the text is "3", then messages[2], then an empty string,
				// then messages[1]. Both arms of the count > 1 test are empty, so counts of 1 and
				// 3 differ only in the number.
				val count = entries.countLocalEntries()
				// With count 0, messages[0] is shown, followed by messages[4] only if
				// getLocalEntries() is non-empty and the task queue is enabled.
				text = if (count > 0) {
					"$count${messages[2]}${if (count > 1) "" else ""}${messages[1]}"
				} else {
					"${messages[0]}${if (entries.getLocalEntries().isNotEmpty() && hub.taskQueue.isEnabled()) messages[4] else ""}"
				}
				hub.notifications.showMessage(text)
				// With flags present, only the refresh runs; otherwise local and project entries
				// are copied before refreshing.
				if (flags != null) {
					hub.itemRepository.refresh(hub.getSelectedItem())
				} else {
					hub.operationLock.setLocalEntries(entries.getLocalEntries())
					hub.operationLock.setProjectEntries(entries.getProjectEntries())
					hub.itemRepository.refresh(hub.getSelectedItem())
				}
			}
			// Local entries are always copied here, while project entries are copied only when
			// flags is null.
			CheckReason.LOCAL_FEED_UPDATED -> {
				hub.operationLock.setLocalEntries(entries.getLocalEntries())
				if (flags == null) {
					hub.operationLock.setProjectEntries(entries.getProjectEntries())
				}
				hub.itemRepository.refresh(hub.getSelectedItem())
			}
			// Copies only project entries; local entries held by operationLock are left as they
			// were.
			CheckReason.PROJECTS_DETECTED -> {
				hub.operationLock.setProjectEntries(entries.getProjectEntries())
				hub.itemRepository.refresh(hub.getSelectedItem())
			}
			else -> hub.itemRepository.refresh(hub.getSelectedItem())
		}
	}
}
