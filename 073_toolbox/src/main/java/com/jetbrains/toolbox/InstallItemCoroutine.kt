/*
 * Installs one catalog item, identified by id and version, through ApplicationManager, and turns
 * each failed step into a user warning. The path prepares the install, looks up the local
 * application, resolves an install action, and submits the item to the release provider with the
 * caller's progress controller. It calls install only when all four steps yield a value. The
 * companion decodes eight message strings into lookupStrings from two segments that use different
 * keys.
 */
package com.jetbrains.toolbox

import org.tinylog.b.VX

private class InstallItemCoroutine(
	private val applicationManager: ApplicationManager,
	private val itemId: String,
	private val itemVersion: String,
) {
	private companion object {
		@Suppress("UNCHECKED_CAST")
		private val lookupStrings: Array<String> = run {
			val result = arrayOfNulls<String>(8)

			fun decodeChars(input: String) = input.toCharArray().also {
				if (it.size < 2) it[0] = (it[0].code xor 85).toChar()
			}

			fun decodeString(groupIndex: Int, charArray: CharArray) = charArray.apply {
				var index = groupIndex

				for (i in indices) {
					val xorValue = when (i % 7) {
						0 -> 10
						1 -> 103
						2 -> 104
						3 -> 77
						4 -> 119
						5 -> 103
						else -> 85
					}
					this[i] = (this[i].code xor (index xor xorValue)).toChar()
				}
			}.concatToString().intern()

			// The count is shared by both decodeSegment calls, so the second segment keeps writing
			// where the first one stopped instead of overwriting from slot 0.
			var count = 0

			// Every chunk after the first is preceded by its length, stored as a single char
			fun decodeSegment(encoded: String, firstLength: Int, key: Int) {
				var chunkLength = firstLength
				var offset = -1
				while (true) {
					offset++
					result[count++] = decodeString(key, decodeChars(encoded.substring(offset, offset + chunkLength)))
					offset += chunkLength
					if (offset >= encoded.length) break
					chunkLength = encoded[offset].code
				}
			}

			decodeSegment("", 15, 13)
			decodeSegment("", 2, 92)
			result as Array<String>
		}
	}

	/**
	 * Each step needs the value from the one before it, so a null at any point ends the call with
	 * a warning and skips the steps after it.
	 */
	suspend operator fun invoke(progress: ProgressController) {
		val model = applicationManager.prepareInstall()
		if (model == null) {
			applicationManager.notifier.showWarning(lookupStrings[2])
		} else {
			val local = applicationManager.storage.catalog.findApplication(itemId, itemVersion)
			if (local == null) {
				applicationManager.notifier.showWarning(lookupStrings[7])
			} else {
				VX.j.b(lookupStrings[0] + local.currentItem.describe())
				val installItem =
					local.resolveAction(applicationManager.applicationRepository, allowInstall = true)
				if (installItem == null) {
					applicationManager.notifier.showWarning(lookupStrings[4] + itemId + ' ' + itemVersion + ')')
				} else {
					val item = local.currentItem
					val lifetime = applicationManager.releaseProvider.submit(item, progress = progress)
					// A null lifetime means the submission did not go ahead, so the message names
					// the target channel, is written to the log and is also shown to the user.
					if (lifetime != null) {
						applicationManager.install(local, installItem, lifetime, false)
					} else {
						val itemString = installItem.target.channel
						val errorMessage =
							lookupStrings[5] + itemString + lookupStrings[6] + Platform2.constant
						VX.j.d(errorMessage)
						applicationManager.notifier.showWarning(errorMessage)
					}
				}
			}
		}
	}
}
