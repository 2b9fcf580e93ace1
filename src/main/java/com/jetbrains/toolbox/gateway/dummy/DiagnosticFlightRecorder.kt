/*
 * Sends each message to the logger method for its level when that level is enabled. Otherwise it
 * keeps the message in a bounded in-memory queue, and snapshot copies that queue out for
 * diagnostics.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.api.core.diagnostics.LogLevel
import com.jetbrains.toolbox.api.core.diagnostics.Logger

class DiagnosticFlightRecorder(private val logger: Logger) {
    // Bounded buffer of messages whose level was disabled in the logger
    private val dropped = ArrayDeque<String>()

    fun record(level: LogLevel, message: String) {
        if (logger.isEnabled(level)) {
            when (level) {
                LogLevel.TRACE -> logger.trace(message)
                LogLevel.DEBUG -> logger.debug(message)
                LogLevel.INFO -> logger.info(message)
                LogLevel.WARN -> logger.warn(message)
                LogLevel.ERROR -> logger.error(message)
                // OFF is accepted but writes nothing, and the return below still keeps it out of
                // the queue.
                LogLevel.OFF -> {}
            }
            return
        }

        synchronized(dropped) {
            // Once the queue is full, the oldest entry is evicted, so the 101st dropped message
            // pushes out the first.
            if (dropped.size == FLIGHT_RECORDER_CAPACITY) {
                dropped.removeFirst()
            }
            dropped.addLast("$level $message")
        }
    }

    fun snapshot(): List<String> {
        // Copies under the same lock, so callers get a stable list while other threads keep
        // recording.
        return synchronized(dropped) {
            dropped.toList()
        }
    }
}
