/*
 * Throttles performance reporting inside a periodic TimerTask. Each run checks whether 300000 ms
 * (five minutes) have passed since reporter.lastPerformanceReport. If so, it reports performance,
 * records a counter in the performance group and moves the timestamp forward. Otherwise the run
 * does nothing, so the timer period only sets how often this check happens.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.TimerTask

class PerformanceTimerTask(reporter: MetricsReporter) : TimerTask() {
	private val reporter: MetricsReporter = reporter

	override fun run() {
		// Because the test is >= 0, a run at exactly t + 300000 ms after the last report still
		// reports.
		if (Instant.now().compareTo(
						reporter.lastPerformanceReport.plusMillis(300000L)) >= 0) {
			reporter.reportPerformance()

			val table = strings;
			val group = PerfGroup.PERFORMANCE_GROUP.groupId

			reporter.reportCounter(group, table[0])
			// The timestamp is taken after reporting, so time spent in reportPerformance delays
			// the next window by the same amount.
			reporter.lastPerformanceReport = Instant.now()
		}
	}

	companion object {
		private val strings: Array<String> = unpackStrings()

		// Splits the length-prefixed blob into the string table.
		private fun unpackStrings(): Array<String> {
			// There is one blob with the fixed key 47. The loop stops once index reaches the
			// blob's end.
			val table = arrayOfNulls<String>(2)
			var count = 0
			val blob = ""
			val blobLength = blob.length
			var chunkLength = '\t'.code
			var index = -1
			while (true) {
				index++
				table[count++] = decodeChars(47, prepareChars(blob.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= blobLength) {
					break
				}
				chunkLength = blob[index].code
			}
			@Suppress("UNCHECKED_CAST")
			return table as Array<String>
		}

		// Prepares an obfuscated string constant for decoding.
		private fun prepareChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x2b).toChar()
			}
			return chars
		}

		// Decodes an obfuscated string constant with a position-dependent XOR mask.
		private fun decodeChars(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 32
					1 -> 41
					2 -> 13
					3 -> 49
					4 -> 55
					5 -> 33
					else -> 43
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
