/*
 * Consumes events from the analytics channel until the channel closes, and appends the accepted
 * ones to the event log file, one JSON line each. Each event goes through the validator. A
 * non-null result is written, and a rejected event carrying an OS version is corrected and then
 * written. Any other rejected event is only logged as a warning with its serialized form. Every
 * write happens under eventLogFileMutex and only while analytics is enabled, so writes cannot
 * interleave with other holders of that lock.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

internal class LogEventProcessor(
    private val analytics: JetBrainsAnalyticsImpl,
) {
    suspend fun run() {
        val handlers = ApplicationManagerImpl.applicationHandlers()

        // Iteration suspends while waiting for each event and ends when the channel is closed.
        for (event in analytics.logEventChannel) {
            // A null result marks a rejected event; a non-null result is what gets serialized, not
            // the original event.
            val ev = analytics.validator.validateEvent(event)
            if (ev != null) {
                analytics.eventLogFileMutex.withLock {
                    if (analytics.enabled) {
                        // The writer is nullable; when it is null the event is dropped, although
                        // the lock is still taken.
                        analytics.eventLogFileWriter?.write(analytics.json.encodeToString(LogEvent.serializer(), ev))
                        analytics.eventLogFileWriter?.newLine()
                    }
                }
                continue
            }

            Logger.debug(logMessages[2])

            // Events rejected by validation are still written when they carry the OS version, after fixing it.
            if (JetBrainsAnalyticsImpl.Companion.isOSVersion(event)) {
                analytics.eventLogFileMutex.withLock {
                    if (analytics.enabled) {
                        // The fix runs inside the enabled check, so it is applied only when the
                        // event is actually written.
                        JetBrainsAnalyticsImpl.Companion.fixOSVersion(event)
                        analytics.eventLogFileWriter?.write(analytics.json.encodeToString(LogEvent.serializer(), event))
                        analytics.eventLogFileWriter?.newLine()
                    }
                }
                continue
            }

            val serialized = analytics.json.encodeToString(LogEvent.serializer(), event)
            Logger.warn(logMessages[1] + serialized)
            // Processing stops early only when handlers is null and a rejected event has just been
            // logged.
            if (handlers == null) return
        }
    }

    companion object {
        // Unpacks a string of length-prefixed encrypted parts; the first part's length is fixed.
        private val logMessages: Array<String> = run {
            // Exactly three slots are filled in order, and a fourth part would overflow the array.
            val messages = Array(3) { "" }
            var count = 0
            val packed = ""
            val length = packed.length
            // Only the first part has a fixed length; each later length is read from the char just
            // after the previous part, which the index skip then steps over.
            var partLength = '/'.code
            var index = -1
            while (true) {
                index++
                messages[count++] = decryptString(89, toXorChars(packed.substring(index, index + partLength)))
                index += partLength
                if (index >= length) break
                partLength = packed[index].code
            }
            messages
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a repeating seven-value mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 66
                    1 -> 77
                    2 -> 51
                    3 -> 99
                    4 -> 56
                    5 -> 79
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
