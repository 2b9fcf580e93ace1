/*
 * Consumes events from the analytics channel, validates each one and appends accepted events as
 * JSON lines to the event log writer. Rejected events are logged at debug level. A rejected
 * OS-version event is corrected by fixOSVersion and written anyway, while any other rejected event
 * only produces a warning carrying its JSON. Writes happen under the shared file mutex, and only
 * while analytics is enabled.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

private class EventLogProcessor(private val analytics: JetBrainsAnalyticsImpl) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        // Iterating a channel suspends between events and ends only when the channel is closed.
        for (event in analytics.logEventChannel) {
            val processedEvent = analytics.validator.validateEvent(event)
            if (processedEvent != null) {
                // enabled is read inside the lock, so no line is written before the scheduler has
                // applied the setting and released the mutex.
                analytics.eventLogFileMutex.withLock {
                    if (analytics.enabled) {
                        // When the writer is null, nothing is written. newLine keeps one event per
                        // line.
                        analytics.eventLogFileWriter?.write(analytics.json.encodeToString(LogEvent.serializer(), processedEvent))
                        analytics.eventLogFileWriter?.newLine()
                    }
                }
            } else {
                Logger.debug(logMessages[2])
                if (JetBrainsAnalyticsImpl.isOSVersion(event)) {
                    analytics.eventLogFileMutex.withLock {
                        if (analytics.enabled) {
                            JetBrainsAnalyticsImpl.fixOSVersion(event)
                            analytics.eventLogFileWriter?.write(analytics.json.encodeToString(LogEvent.serializer(), event))
                            analytics.eventLogFileWriter?.newLine()
                        }
                    }
                } else {
                    val eventString = analytics.json.encodeToString(LogEvent.serializer(), event)
                    Logger.warn(logMessages[0] + eventString)
                }
            }
        }
    }

    companion object {
        // The packed text holds length-prefixed chunks, each decoded on its own.
        private val logMessages: Array<String?> = run {
            val messages = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '\u001c'.code
            var index = -1
            while (true) {
                index++
                messages[count++] = packed.substring(index, index + chunkLength).toKeyChars.decryptText(79)
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
            messages
        }
    }
}

// Decodes the obfuscated string constants of this file.
private val String.toKeyChars: CharArray
    get() {
        val chars = toCharArray()
        if (chars.size < 2) {
            // Single-character input gets an extra XOR with 0x63 before decryptText runs.
            chars[0] = (chars[0].code xor 0x63).toChar()
        }
        return chars
    }

private fun CharArray.decryptText(key: Int): String {
    for (index in indices) {
        // The mask repeats with period seven: index 9 takes 9 % 7 = 2, so mask 104, and that
        // character is XORed with key xor 104.
        val mask = when (index % 7) {
            0 -> 27
            1 -> 55
            2 -> 104
            3 -> 84
            4 -> 61
            5 -> 67
            else -> 99
        }
        this[index] = (this[index].code xor (key xor mask)).toChar()
    }
    return String(this).intern()
}
