/*
 * Runs a suspend block inside a coroutine scope and logs anything it throws. The log message comes
 * from a three-entry string table that the companion's init builds once.
 */
package com.jetbrains.toolbox

import c.a.CoroutineScope
import org.tinylog.b.Logger

private class WorkerThreadTask(private val block: suspend () -> Unit) {
    suspend fun CoroutineScope.run() {
        try {
            block()
        } catch (e: Throwable) {
            // Catching Throwable means errors as well as exceptions are logged here and not
            // rethrown, so a failing block does not propagate out of run.
            Logger.c(e, strings[1]!!)
        }
    }

    companion object {
        private val strings: Array<String?> = arrayOfNulls(3)

        init {
            // The table is stored as length-prefixed segments; the first segment's length is fixed
            val packed = ""
            var count = 0
            val length = packed.length
            var segmentLength = '/'.code
            var start = -1
            // Each pass decodes one segment into the next table slot. After the first segment,
            // each segment's length is the character code just before it, and the increment at the
            // top steps past that length character.
            while (true) {
                start++
                strings[count++] = decode(42, unmask(packed.substring(start, start + segmentLength)))
                start += segmentLength
                if (start >= length) {
                    break
                }
                segmentLength = packed[start].code
            }
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only a one-character segment gets the extra xor. Longer segments are returned
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        // Each character is xored with the key and a mask that repeats every seven positions
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 94
                    1 -> 38
                    2 -> 96
                    3 -> 79
                    4 -> 15
                    5 -> 126
                    else -> 29
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
