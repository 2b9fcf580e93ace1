/*
 * Runs on a java.util.Timer and pushes one batch through the shared MetricsReporter. It reports
 * settings changes using the current settings and a newly constructed ToolboxSettings, then sends
 * the hourly timer's snapshot. After that it records three states under the OS details group, each
 * with a payload from JsonCodec.jsonOf() called with no arguments. The state names come from a
 * string table built once when the companion initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.util.TimerTask

class OsDetailsTimerTask(reporter: MetricsReporter) : TimerTask() {
	private val reporter: MetricsReporter = reporter

	override fun run() {
		reporter.reportSettingsChanges(reporter.configReady.currentSettings(), ToolboxSettings(), true)
		reporter.sendMetrics(reporter.hourlyTimer.snapshot())

		val table = strings;
		val group = GroupName.OS_DETAILS_GROUP.groupId

		// The three states go out in a fixed order, named by table entries 2, 5 and 0.
		reporter.reportState(group, table[2], JsonCodec.jsonOf())
		reporter.reportState(GroupName.OS_DETAILS_GROUP.groupId, table[5], JsonCodec.jsonOf())
		reporter.reportState(GroupName.OS_DETAILS_GROUP.groupId, table[0], JsonCodec.jsonOf())
	}

	companion object {
		private val strings: Array<String> = unpackStrings()

		// Splits two length-prefixed blobs into the string table, each blob with its own key.
		private fun unpackStrings(): Array<String> {
			// Six slots hold every chunk from both blobs, one slot per chunk in read order.
			val table = arrayOfNulls<String>(6)
			var count = 0
			var blob = ""
			var blobLength = blob.length
			// This is the length of the first chunk of the first blob. Every later length is read
			// from the blob itself.
			var chunkLength = '\u000C'.code
			var key = 39
			var secondBlob = false
			var index = -1
			while (true) {
				index++
				table[count++] = decodeChars(key, prepareChars(blob.substring(index, index + chunkLength)))
				index += chunkLength
				if (index < blobLength) {
					chunkLength = blob[index].code
					continue
				}
				if (secondBlob) {
					break
				}
				// This switches to the second blob, with its own first length 7 and key 63.
				blob = ""
				blobLength = blob.length
				chunkLength = '\u0007'.code
				index = -1
				key = 63
				secondBlob = true
			}
			@Suppress("UNCHECKED_CAST")
			return table as Array<String>
		}

		// Prepares an obfuscated string constant for decoding.
		private fun prepareChars(s: String): CharArray {
			val chars = s.toCharArray()
			// Only a one-char chunk is XORed with the fixed value 0x1f before the position masks
			// apply.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x1f).toChar()
			}
			return chars
		}

		// Decodes an obfuscated string constant with a position-dependent XOR mask.
		private fun decodeChars(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// Each char is XORed with key XOR a mask chosen by its position modulo 7.
				val mask = when (index % 7) {
					0 -> 7
					1 -> 68
					2 -> 109
					3 -> 55
					4 -> 122
					5 -> 64
					else -> 31
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
