/*
 * Acts as the callback for a window-shown notification. It runs three steps, in order and on the
 * calling thread: it writes a log line, tells the presenter about WINDOW_SHOWN, and only then asks
 * the refresher for a refresh. The log text comes from a two-entry string table that the companion
 * decodes once.
 */
package com.jetbrains.toolbox.interop.nativeui

import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.FeedPresenter
import com.jetbrains.toolbox.FeedRefresher
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W9

/**
 * Handler triggered when the window is shown.
 * It logs the event, reports [FeedEvent.WINDOW_SHOWN] to the
 * [windowManager] and then asks the [refresher] to refresh.
 */
internal class WindowShownHandler(
    private val windowManager: FeedPresenter,
    private val refresher: FeedRefresher
) : Lambda<Unit>(1), (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        // The log message is the first entry of the decoded table.
        W9.i.b(strings[0])
        windowManager.dispatchAction(FeedEvent.WINDOW_SHOWN)
        refresher.refresh()
    }

    companion object {
        /**
         * Decoded string table.
         */
        private val strings: Array<String> = Array(2) { "" }.also { table ->
            var count = 0
            val packed = ""
            val packedLength = "".length
            var chunkLength = '\u001e'.code
            var offset = -1
            while (true) {
                offset++
                table[count++] = decode(114, toMaskedChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packedLength) {
                    break
                }
                chunkLength = packed[offset].code
            }
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a chunk of a single char gets this extra XOR with 0x2a.
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, index 5 gives mask 49, so that char is XORed with 114 xor 49 = 67.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 55
                    2 -> 62
                    3 -> 78
                    4 -> 82
                    5 -> 49
                    else -> 42
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
