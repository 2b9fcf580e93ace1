/*
 * A Notifier that ignores delay and progress events and forwards info and debug messages to W7.i.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class TinylogLogSink internal constructor() : Notifier {
    override fun onDelay(timeoutMs: Long) {}

    override fun onEvent(progressState: ProgressState) {}

    override fun info(message: String) {
        W7.i.b(message)
    }

    override fun debug(message: String) {
        W7.i.d(message)
    }
}
