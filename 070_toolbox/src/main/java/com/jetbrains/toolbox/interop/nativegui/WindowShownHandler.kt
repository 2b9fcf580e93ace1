/*
 * Reacts to the window being shown by logging one decoded message, requesting a check tagged
 * WINDOW_SHOWN and starting a performance report, in that order. The log texts are decoded once,
 * when the companion initialises, from a packed table of three chunks.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ItemInstaller2
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.UpdateReason
import org.tinylog.kotlin.Logger

class WindowShownHandler(private val eventBus: ItemInstaller2, private val windowHandler: StatisticsReporter) {
    suspend operator fun invoke(settledResult: Unit) {
        Logger.info(strings[1])
        eventBus.requestCheck(UpdateReason.WINDOW_SHOWN)
        windowHandler.reportPerformanceStart()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the length-prefixed string table
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            val length = packed.length
            // The first chunk is fixed at 10 chars and covers indices 0 to 9; each later chunk's
            // length is read from the char just before it.
            var chunk = '\n'.code
            var pos = -1
            while (true) {
                pos++
                table[index++] = xorDecode(44, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = packed[pos].code
            }
            return table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 4
                    1 -> 2
                    2 -> 84
                    3 -> 59
                    4 -> 114
                    5 -> 94
                    else -> 19
                }
                // Each char is XORed with key xor the mask for i % 7; with key 44, index 0 uses 4
                // xor 44 = 40 and index 6 uses 19 xor 44 = 63.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
