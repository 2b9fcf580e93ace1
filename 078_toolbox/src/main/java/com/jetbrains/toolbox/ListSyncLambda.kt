/*
 * Loads feeds through the updater's downloader and writes any changed primary or secondary entry
 * list back onto the updater. The shared hasChanges flag is only set to true here, never cleared,
 * so a caller can run this and then check whether anything differed. When both lists come back
 * empty, a message is logged and fail is called.
 */
package com.jetbrains.toolbox

import b.a.CY
import kotlin.jvm.internal.Ref
import org.tinylog.a.W7

internal class ListSyncLambda(
	val `this$0`: FeedUpdater,
	val `$forceRefresh`: Boolean,
	val `$hasChanges`: Ref.BooleanRef
) : suspend (CY) -> Unit {

	companion object {
		private val strings: Array<String>

		// Unpacks the obfuscated string table.
		init {
			val result = arrayOfNulls<String>(8)
			var index = 0
			var packed = ""
			var length = "".length
			var chunk = '\b'.code
			var offset = -1
			var key = 19
			var secondPart = false
			while (true) {
				offset++
				result[index++] = decode(key, unmask(packed.substring(offset, offset + chunk)))
				offset += chunk
				// Within a part, the character after each entry gives the next entry's length.
				if (offset < length) {
					chunk = packed[offset].code
					continue
				}
				if (secondPart) break
				// The table is packed in two parts with separate keys.
				packed = ""
				length = "".length
				chunk = '\n'.code
				offset = -1
				key = 60
				secondPart = true
			}
			@Suppress("UNCHECKED_CAST")
			strings = result as Array<String>
		}

		private fun unmask(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x28).toChar()
			}
			return chars
		}

		/**
		 * Each character is XORed with the key combined with a mask that repeats every seven
		 * positions.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 35
					1 -> 102
					2 -> 3
					3 -> 24
					4 -> 3
					5 -> 112
					else -> 40
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

	override suspend fun invoke(scope: CY) {
		W7.i.a(strings[3])
		// The forceRefresh flag is passed unchanged to the downloader.
		val content = `this$0`.downloader.loadFeeds(`$forceRefresh`)
		val primary = content.primaryEntries
		val secondary = content.secondaryEntries
		if (primary.isEmpty() && secondary.isEmpty()) {
			W7.i.c(strings[7])
			fail(strings[4])
		}
		W7.i.c(strings[5] + primary.size + strings[1] + secondary.size + strings[0])
		// The comparison uses equals, so a reloaded list with the same contents leaves the stored
		// list and the flag untouched.
		if (primary != `this$0`.primaryEntries) {
			`this$0`.primaryEntries = primary
			`$hasChanges`.element = true
		}
		if (secondary != `this$0`.secondaryEntries) {
			`this$0`.secondaryEntries = secondary
			`$hasChanges`.element = true
		}
	}
}
