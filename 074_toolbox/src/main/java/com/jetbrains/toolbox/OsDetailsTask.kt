/*
 * Timer task that refreshes the metrics reporter's settings view and then reports state. It calls
 * onSettingsChanged with the current hasUpdate value, a fresh AppSettings and a true flag, and
 * sends the state holder's simple state. It then sends three OS-details-group entries with empty
 * JSON bodies, each labelled from a table built once when the class loads. The companion fills
 * that six-slot table by unpacking two packed strings, with the second continuing at the index
 * where the first one stopped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import java.util.TimerTask

class OsDetailsTask(private val metricsReporter: MetricsReporter) : TimerTask() {
	override fun run() {
		// Settings are refreshed before any state is sent, so the sends below follow the updated
		// settings.
		metricsReporter.onSettingsChanged(metricsReporter.hasUpdate.current(), AppSettings(), true)
		metricsReporter.sendSimpleState(metricsReporter.stateHolder.state())
		metricsReporter.sendState(StateGroup.OS_DETAILS_GROUP.id, labels[2], JsonHelpers.fromPairs())
		metricsReporter.sendState(StateGroup.OS_DETAILS_GROUP.id, labels[1], JsonHelpers.fromPairs())
		metricsReporter.sendState(StateGroup.OS_DETAILS_GROUP.id, labels[3], JsonHelpers.fromPairs())
	}

	companion object {
		@JvmStatic
		private val labels: Array<String> = unpackLabels()

		private fun unpackLabels(): Array<String> {
			val result = Array(6) { "" }
			val count = unpack("", 4, 85, result, 0)
			unpack("", 7, 39, result, count)
			return result
		}

		// Decodes consecutive length-prefixed chunks of a packed string into target, starting at index start
		private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
			// count is the next free slot in target and is returned so a second call can append
			// after the first.
			var count = start
			var length = firstLength
			// position starts at -1 because the increment at the top of the loop steps past each
			// chunk's length prefix, and for the first chunk it lands on index 0.
			var position = -1
			while (true) {
				position++
				target[count++] = decodeString(key, toXorChars(packed.substring(position, position + length)))
				position += length
				if (position >= packed.length) {
					return count
				}
				// After a chunk, position points at the next chunk's length character. For
				// example, with firstLength 4 the first chunk is chars 0 to 3, char 4 holds the
				// next length, and that chunk starts at 5.
				length = packed[position].code
			}
		}

		private fun toXorChars(value: String): CharArray {
			val chars = value.toCharArray()
			// A single-character chunk gets one extra XOR with a fixed constant before the shared
			// decode pass.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x7b).toChar()
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The mask repeats with period 7 by index, so index 7 uses the same mask as index
				// 0.
				val mask = when (index % 7) {
					0 -> 48
					1 -> 114
					2 -> 70
					3 -> 34
					4 -> 117
					5 -> 63
					else -> 123
				}
				// Each char is XORed with key XOR mask, so running the same pass again restores
				// the input.
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			// intern returns the pooled canonical instance, so equal labels share one String
			// object.
			return String(chars).intern()
		}
	}
}
