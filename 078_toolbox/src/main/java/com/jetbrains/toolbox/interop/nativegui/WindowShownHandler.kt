/*
 * Responds to a Unit event in three steps. It logs an entry from its string table, publishes
 * DownloadPhase.WINDOW_SHOWN through the ServiceHub, and then calls reportPerformanceStart on the
 * EventLogger. The argument carries no data, so every call repeats the same steps in the same
 * order.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.DownloadPhase
import com.jetbrains.toolbox.EventLogger
import com.jetbrains.toolbox.ServiceHub
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

/**
 * Both collaborators are used only in invoke, where publishing always comes before the performance
 * report.
 */
internal class WindowShownHandler(
    private val notifier: ServiceHub,
    private val windowController: EventLogger
) : (Unit) -> Unit, Lambda<Unit>(1) {
    override fun invoke(p1: Unit) {
        // The log line is written before either call, so it appears even if publish or
        // reportPerformanceStart throws.
        W7.i.b(strings[0])
        notifier.publish(DownloadPhase.WINDOW_SHOWN)
        windowController.reportPerformanceStart()
    }

    companion object {
        /**
         * Two slots are reserved, but invoke reads only slot 0.
         */
        private val strings: Array<String> = Array(2) { "" }.also { table ->
            decodeStrings(table, 0, "", 30, 20)
        }

        // Splits the blob into length-prefixed chunks and decodes each into the table
        private fun decodeStrings(table: Array<String>, start: Int, blob: String, firstLength: Int, seed: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                table[count++] = decode(seed, flip(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                // The next chunk's length comes from the char after the previous chunk, and the
                // increment at the top of the loop then skips that char.
                length = blob[index].toInt()
            }
        }

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 6).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key chosen by its position
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 24
                    1 -> 96
                    2 -> 77
                    3 -> 111
                    4 -> 114
                    5 -> 86
                    else -> 6
                }
                chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
