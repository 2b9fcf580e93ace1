/*
 * Timer task that, once at least 300000 ms have passed since the reporter's startTime, flushes
 * performance data, sends a performance-group event and restarts the window from the current time.
 * Ticks before then do nothing. The event label comes from a two-slot table that the companion
 * decodes once from a single packed string.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

internal class PerformanceRefreshTask(private val metricsReporter: MetricsReporter) : TimerTask() {
	override fun run() {
		// The comparison is inclusive. With startTime T, a tick at T plus 299 s does nothing and a
		// tick at T plus 300 s fires.
		if (Instant.now() >= metricsReporter.startTime.plusMillis(300000L)) {
			metricsReporter.flushPerformanceData()
			metricsReporter.sendEvent(GroupType.PERFORMANCE_GROUP.id, labels[1])
			// Now is read again after the flush and send, so the next window starts after that
			// work and not at the old start plus five minutes.
			metricsReporter.startTime = Instant.now()
		}
	}

	companion object {
		@JvmStatic
		private val labels: Array<String> = unpackLabels()

		private fun unpackLabels(): Array<String> {
			val result = Array(2) { "" }
			// The returned count is not needed because one packed string fills the table.
			unpack("", 13, 19, result, 0)
			return result
		}

		// Decodes consecutive length-prefixed chunks of a packed string into target, starting at index start
		private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
			var count = start
			var length = firstLength
			var position = -1
			while (true) {
				position++
				target[count++] = decodeString(key, toXorChars(packed.substring(position, position + length)))
				position += length
				if (position >= packed.length) {
					return count
				}
				length = packed[position].code
			}
		}

		private fun toXorChars(value: String): CharArray {
			val chars = value.toCharArray()
			// A single-character chunk gets an extra XOR with this file's constant before
			// decoding.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x27).toChar()
			}
			return chars
		}

		private fun decodeString(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The per-index masks and the key are specific to this class; the mask cycles
				// every 7 characters.
				val mask = when (index % 7) {
					0 -> 107
					1 -> 62
					2 -> 68
					3 -> 76
					4 -> 81
					5 -> 60
					else -> 39
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
