/*
 * Logging contract whose companion is itself a Logger, forwarding each call to the logger held in
 * delegate, which starts as a PrintStreamLogger on standard error.
 */
package com.jetbrains.app.daemon.logger

import java.util.concurrent.atomic.AtomicReference

interface Logger {
    fun log(level: Level, message: String?, cause: Throwable?)

    companion object : Logger {
        private val delegate = AtomicReference<Logger>(PrintStreamLogger(System.err))

        override fun log(level: Level, message: String?, cause: Throwable?) {
            delegate.get().log(level, message, cause)
        }
    }
}
