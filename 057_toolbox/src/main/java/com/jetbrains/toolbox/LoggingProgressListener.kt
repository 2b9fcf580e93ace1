/*
 * Implements Notifier by sending info messages to the tinylog Logger and warning text to Logger.c.
 * Progress and count reports are accepted and ignored, and no state is kept.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingProgressListener : Notifier {

    override fun reportProgress(info: ReleaseInfo) {
    }

    override suspend fun logInfo(message: String) {
        Logger.info(message)
    }

    override suspend fun logWarning(message: String) {
        Logger.c(message)
    }

    override fun reportCount(count: Long) {
    }

}
