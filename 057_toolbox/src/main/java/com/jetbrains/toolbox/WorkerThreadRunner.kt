/*
 * Runs a suspending block and turns any Throwable it throws into an error log entry, so failures
 * of the block never reach the caller of run. The block's return value is discarded. The log
 * message comes from a table that the companion object decodes once, on first use.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class WorkerThreadRunner(private val block: suspend () -> Any?) {

    suspend fun run() {
        try {
            // Catching Throwable also catches CancellationException, so a cancelled block is
            // logged here and its cancellation does not propagate out of run.
            block()
        } catch (t: Throwable) {
            // Failures of the block are logged, not rethrown.
            Logger.error(t, decodedStrings[0])
        }
    }

    companion object {
        // Each encoded chunk is preceded by its length; the first length is fixed.
        private val decodedStrings: Array<String> = run {
            val encoded = ""
            val result = arrayOfNulls<String>(3)
            var count = 0
            var chunkLength = 39
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(56, toCharArrayDecoded(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) break
                chunkLength = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toCharArrayDecoded(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) cs[0] = (cs[0].code xor 0x3b).toChar()
            return cs
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val j =
                    key xor when (i % 7) {
                        0 -> 58
                        1 -> 60
                        // Char 2 of each chunk is XORed with 56 xor 105, which is 81; chars 5 and
                        // 6 both use 56 xor 59, which is 3.
                        2 -> 105
                        3 -> 5
                        4 -> 76
                        5 -> 59
                        else -> 59
                    }
                chars[i] = (chars[i].code xor j).toChar()
            }
            return String(chars).intern()
        }
    }
}
