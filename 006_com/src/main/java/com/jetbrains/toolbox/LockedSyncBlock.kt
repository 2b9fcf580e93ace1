/*
 * Runs a session refresh while holding the telemetry state lock. run takes the Lock from
 * TelemetryManager.getStateLock and blocks on a SessionRefresher inside it. The refresh, and any
 * batch it sends, therefore finishes before the lock is released. The companion also holds a
 * string table, built once by XOR-decoding consecutive encoded chunks.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.util.concurrent.locks.Lock

internal class LockedSyncBlock(
    private val telemetry: TelemetryManager
) {

    suspend fun run() {
        val lock = TelemetryManager.getStateLock(telemetry) as Lock
        lock.lock()
        try {
            // runBlocking keeps the whole refresh on the thread that took the lock. A
            // java.util.concurrent Lock such as ReentrantLock must be unlocked by its owning
            // thread.
            runBlocking {
                SessionRefresher(telemetry).refresh(this)
            }
        } finally {
            // Unlocking in finally releases the lock even when the refresh throws.
            lock.unlock()
        }
    }

    companion object {
        private val strings = buildStrings()

        // Encoded table: each chunk is followed by the length of the next one
        private fun buildStrings(): Array<String> {
            val collected = arrayOfNulls<String>(2)
            var i = 0
            val encoded = ""
            val length = ""
                .length
            // The first chunk is 10 chars long. Each later length is read from the char right
            // after the previous chunk.
            var chunkLength = '\n'.code
            var delta = -1

            while (true) {
                delta++
                val substr = encoded
                    .substring(delta, delta + chunkLength)
                    .toCharArray()
                    .apply {
                        if (size < 2) {
                            this[0] = (this[0].code xor 0x4f).toChar()
                        }
                    }

                collected[i++] = decode(90, substr)

                delta += chunkLength
                // The walk stops once delta reaches the table length, so the last chunk has no
                // trailing length char.
                if (delta >= length) {
                    break
                }
                chunkLength = encoded[delta].code
            }

            return collected as Array<String>
        }

        private fun decode(seed: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0

            while (length > index) {
                // The key cycles through seven values by index % 7. For example, index 9 gives
                // slot 2 and key 101, which is then XORed with seed 90 and the char.
                val keyByte = when (index % 7) {
                    0 -> 43
                    1 -> 27
                    2 -> 101
                    3 -> 41
                    4 -> 57
                    5 -> 38
                    6 -> 79
                    else -> seed
                }

                chars[index] = (seed xor keyByte xor chars[index].code).toChar()
                index++
            }

            return String(chars).intern()
        }
    }
}
