/*
 * Activates an installed tool through the application manager, optionally passing an open item
 * taken from the entry's custom items. The lookup key comes from a table decoded once, when this
 * file's class loads, by reading length-prefixed chunks and XORing each char against a seven-step
 * mask cycle.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem

// Strings are stored encoded as length-prefixed chunks and decoded once on first use.
private val messages: Array<String> = run {
	val decoded = Array(2) { "" }
	var index = 0
	val encoded = ""
	val length = encoded.length
	var chunkLength = '/'.code
	var offset = -1
	while (true) {
		offset++
		decoded[index++] = decode(122, toChars(encoded.substring(offset, offset + chunkLength)))
		offset += chunkLength
		if (offset >= length) {
			break
		}
		// The char after each chunk holds the next chunk's length.
		chunkLength = encoded[offset].code
	}
	decoded
}

private fun toChars(s: String): CharArray {
	val chars = s.toCharArray()
	if (chars.size < 2) {
		chars[0] = (chars[0].code xor 0x34).toChar()
	}
	return chars
}

private fun decode(key: Int, chars: CharArray): String {
	for (i in chars.indices) {
		val mask = when (i % 7) {
			0 -> 12
			1 -> 99
			2 -> 32
			3 -> 36
			4 -> 51
			5 -> 41
			else -> 52
		}
		chars[i] = (chars[i].code xor (key xor mask)).toChar()
	}
	return String(chars).intern()
}

internal object InstalledToolActivate {
	suspend fun activate(manager: ApplicationManager, entryModel: ApplicationManagerModelLocalEntryModel) {
		// If the custom-item lookup yields null, the safe call passes a null feed item.
		manager.activateApplication(entryModel.feedItem.applicationType, entryModel.channelId, (entryModel.getCustomItems()[messages[1]] as ToolOpenItem?)?.feedItem)
	}
}
