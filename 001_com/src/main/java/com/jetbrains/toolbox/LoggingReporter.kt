package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Simple implementation of the progress report that is logging it.
 */
class LoggingReporter : ProgressReporter {
    override fun reportCount(count: Long) = Unit

    override fun reportProgress(progress: TaskSnapshot) = Unit

    override suspend fun info(message: String) {
        Logger.info(message)
    }

    override suspend fun warn(message: String) {
        Logger.c(message)
    }
}
