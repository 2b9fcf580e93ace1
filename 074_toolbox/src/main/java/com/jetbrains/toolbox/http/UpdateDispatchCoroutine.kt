package com.jetbrains.toolbox.http

import c.a.coroutineScope
import c.a.isActive
import java.io.InterruptedIOException
import org.tinylog.kotlin.Logger

internal suspend fun AbstractConnectionTask.dispatchUpdate() {
    coroutineScope {
        try {
            performUpdate()
        } catch (cause: Throwable) {
            // Failures are never rethrown; they are only logged while the scope is still active.
            if (cause !is InterruptedException && cause !is InterruptedIOException && isActive) {
                Logger.b(cause) {
                    cause.toString()
                }
            }
        }
    }
}
