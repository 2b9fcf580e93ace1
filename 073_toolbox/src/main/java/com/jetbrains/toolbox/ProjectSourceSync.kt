/*
 * Refreshes a provider's stored file paths for a path while holding the provider's lock, then
 * hands the change type to its API client through AZ.a. The items are read first. Unless the
 * change is FILE_CHANGED, paths equal to the stored ones skip the update and are only logged. The
 * log messages come from a string table that is decoded the same way as in AccountInfoLoader.
 */
package com.jetbrains.toolbox

import c.a.AZ
import org.tinylog.b.VX

internal suspend fun ProjectSourceSync(provider: ItemsProvider, path: String, changeType: ProjectItem) {
	val outerBranchScopeMarkerValue = Environment.name
	val innerBranchScopeMarkerValue = outerBranchScopeMarkerValue
	ItemsProvider.getLock(provider).let {
		it.lock()
		try {
			val newFilePaths = try {
				ItemsProvider.getItems(provider, path)
			} catch (ex: Throwable) {
				VX.j.d(ex, strings[3])
				// This return still runs the finally block, so the lock is released after a failed
				// read.
				return
			}
			// A FILE_CHANGED event never takes the no-change branch, even when the paths are
			// equal.
			if (changeType != ProjectItem.FILE_CHANGED && provider.getFilePaths().get() == newFilePaths) {
				VX.j.b(strings[0])
			} else {
				// FILE_CHANGED combines the stored paths with the new ones using +, and every
				// other change type replaces them.
				provider.getFilePaths().set(if (changeType != ProjectItem.FILE_CHANGED)
					newFilePaths
				else
					provider.getFilePaths().get() + newFilePaths)
				AZ.a {
					provider.getApiClient().handleChange(
						changeType
					)
				}
				// This value copies Environment.name, read before locking. When it is null, the
				// same message is also logged after an update.
				if (innerBranchScopeMarkerValue == null) {
					VX.j.b(strings[0])
				}
			}
		} finally {
			it.unlock()
		}
	}
}

private val strings: Array<String> = buildStrings()

// The encoded table is stored in two parts, each decoded with its own key;
// every portion is prefixed by a character holding its length.
private fun buildStrings(): Array<String> {
	val buffer: Array<String> = Array(5) { "" }
	var stringsIndex = 0
	var currentString: String = ""
	var remainingStringsLength = "".length
	var separatorCharIndex = '\u001f'.code
	var i = -1
	// Same two-part walk as the other table, with five entries, keys 112 and 90, and an extra XOR
	// with 3 for one-character portions.
	var xorKey = 112
	var secondPart = false
	while (true) {
		++i
		val currentPortion: String = currentString.substring(i, i + separatorCharIndex)
		val decodedPortion = decodeStrings(xorKey, toKeyChars(currentPortion))
		buffer[stringsIndex++] = decodedPortion
		i += separatorCharIndex
		if (i < remainingStringsLength) {
			separatorCharIndex = currentString[i].code
			continue
		}
		if (secondPart) {
			break
		}
		currentString = ""
		remainingStringsLength = "".length
		separatorCharIndex = ' '.code
		i = -1
		xorKey = 90
		secondPart = true
	}
	return buffer
}

private fun toKeyChars(data: String): CharArray {
    val keyChars = data.toCharArray()
    if (keyChars.size < 2) {
        keyChars[0] = (keyChars[0].code xor 3).toChar()
    }
    return keyChars
}

private fun decodeStrings(i: Int, decryptedKeyChars: CharArray): String {
	var j = 0
	while (decryptedKeyChars.size > j) {
		val mask = when (j % 7) {
			0 -> 47
			1 -> 27
			2 -> 92
			3 -> 115
			4 -> 26
			5 -> 13
			else -> 3
		}
		decryptedKeyChars[j] = (decryptedKeyChars[j].code xor (i xor mask)).toChar()
		j++
	}
	return String(decryptedKeyChars).intern()
}
