/*
 * Refreshes the telemetry session, then sends the pending MetricsBatch if TelemetryManager reports
 * one. The pending batch is looked up only after refreshSession returns, so the batch sent is the
 * one present after the refresh. LockedSyncBlock runs this under the state lock. The companion
 * decodes a string table once, with the same chunk walk used elsewhere in this package.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.MetricsBatch
import kotlinx.coroutines.CoroutineScope

internal class SessionRefresher(
    private val telemetry: TelemetryManager
) {

    suspend fun refresh(scope: CoroutineScope) {
        telemetry.refreshSession()
        val next: MetricsBatch? = TelemetryManager.pendingBatchOf(telemetry)
        // A null batch means nothing is pending, and no send is made.
        if (next != null) {
            telemetry.sendBatch(next)
        }
    }

    companion object {
        private val strings = buildStrings()

        // Encoded table: each chunk is followed by the length of the next one
        private fun buildStrings(): Array<String> {
            val collected = arrayOfNulls<String>(2)
            var i = 0
            val encoded = ""
            val length = "".length
            // The first chunk is 47 chars long. Each later length comes from the char after the
            // chunk before it.
            var chunkLength = '/'.code
            var delta = -1

            while (true) {
                delta++
                val substr = encoded
                    .substring(delta, delta + chunkLength)
                    .toCharArray()
                    .apply {
                        if (size < 2) {
                            this[0] = (this[0].code xor 0xc).toChar()
                        }
                    }

                collected[i++] = decode(73, substr)

                delta += chunkLength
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
                // Slots 2 and 6 share key 12. For example, indexes 2 and 6 both XOR their char
                // with 12 and seed 73.
                val keyByte = when (index % 7) {
                    0 -> 75
                    1 -> 29
                    2 -> 12
                    3 -> 71
                    4 -> 65
                    5 -> 109
                    6 -> 12
                    else -> seed
                }

                chars[index] = (seed xor keyByte xor chars[index].code).toChar()
                index++
            }

            return String(chars).intern()
        }
    }
}
