/*
 * Forwards info and debug messages to W8.i and ignores progress events and durations.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

class TinylogSink : Notifier {
    override fun info(message: String) {
        W8.i.b(message)
    }

    override fun debug(message: String) {
        W8.i.d(message)
    }

    override fun onEvent(event: ProgressSnapshot) {
    }

    override fun onDuration(duration: Long) {
    }
}
