/*
 * Runs one availability check and state collection as a no-argument function and reports the
 * result through the callback. When the check passes, the collector runs for the before-download
 * stage; otherwise it runs without a stage argument. Any throwable is logged and reported as null,
 * so a failure reaches the callback instead of propagating.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class DownloadTask(
	private val this0: UpdateScheduler,
	private val callback: (CollectedState?) -> Unit
) : () -> Unit {

	override fun invoke() {
		checkAndDownload()
	}

	fun checkAndDownload() {
		try {
			val item: CollectedState? = if (this0.availabilityCheck.isAvailable(true)) {
				W7.i.b(strings[2])
				this0.stateCollector.collect(DownloadStage.BEFORE_DOWNLOAD)
			} else {
				W7.i.b(strings[0])
				this0.stateCollector.collect()
			}

			callback(item)
		} catch (e: Throwable) {
			W7.i.d(e, strings[1] + e.message)
			callback(null)
		}
	}

	companion object {
		private val strings: Array<String>

		// Unpacks the obfuscated string table.
		init {
			val result = arrayOfNulls<String>(3)
			var index = 0
			val packed = ""
			val length = "".length
			// The first entry's length is this character code; each later length is read from the
			// character just before that entry.
			var chunk = '4'.code
			var offset = -1
			while (true) {
				offset++
				result[index++] = decode(91, unmask(packed.substring(offset, offset + chunk)))
				offset += chunk
				if (offset >= length) break
				chunk = packed[offset].code
			}
			@Suppress("UNCHECKED_CAST")
			strings = result as Array<String>
		}

		private fun unmask(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x7e).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 64
					1 -> 91
					2 -> 67
					3 -> 101
					4 -> 82
					5 -> 50
					else -> 126
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
