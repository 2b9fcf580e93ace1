/*
 * Implements ErrorDialogService by sending info messages to Logger.info and warnings to Logger.c,
 * and by ignoring both progress callbacks.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingProgressReporter : ErrorDialogService {
    override suspend fun logInfo(message: String) = Logger.info(message)

    override suspend fun logWarning(message: String) = Logger.c(message)

    override fun onProgressCount(count: Long) = Unit

    override fun onProgress(progress: ItemNode) = Unit
}
