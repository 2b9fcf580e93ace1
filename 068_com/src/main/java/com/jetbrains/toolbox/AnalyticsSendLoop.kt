/*
 * Runs the periodic analytics work as a coroutine that never returns normally. It first applies
 * the stored statistics-enabled setting and then releases the event log file mutex. After a 5
 * second pause it repeats a fixed cycle: collect states, performance and baseline metrics, send in
 * the background, wait 5 minutes, then send a heartbeat.
 */
package com.jetbrains.toolbox

import java.time.Duration
import kotlinx.coroutines.delay

internal class AnalyticsSendLoop(private val analytics: JetBrainsAnalyticsImpl) {
    suspend fun run(): Nothing {
        val handlers = ApplicationManagerImpl.applicationHandlers()

        analytics.enableUnsafe(analytics.settingsManager.settings.value.statistics.enabled)
        // The enabled flag is set before the lock is released, so code waiting on
        // eventLogFileMutex sees the final value; kotlinx Mutex.unlock throws
        // IllegalStateException if the mutex is not locked, so it must be held before run starts.
        analytics.eventLogFileMutex.unlock()

        delay(Duration.ofSeconds(5L).toMillis())

        while (true) {
            analytics.addStates()
            analytics.addPerformance()
            analytics.addBaselineMetrics()
            analytics.backgroundSend()
            delay(Duration.ofMinutes(5L).toMillis())
            analytics.heartbeat()
            // The loop ends only when handlers is null, and leaving it leads straight to the throw
            // below.
            if (handlers == null) break
        }
        throw IllegalStateException(illegalUnreachable)
    }

    companion object {
        private val illegalUnreachable = decryptString(17, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a repeating seven-value mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 127
                    1 -> 92
                    2 -> 82
                    3 -> 48
                    4 -> 107
                    5 -> 69
                    else -> 106
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
