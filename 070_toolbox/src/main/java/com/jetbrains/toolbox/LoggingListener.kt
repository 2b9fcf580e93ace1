/*
 * Sends info messages to the tinylog Logger, passes warnings to Logger.c, and ignores count and
 * progress updates.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingListener : Notifier {

    override fun onCount(max: Long) {
    }

    override fun onProgress(progress: NodeInfo) {
    }

    override suspend fun info(str: String) {
        Logger.info(str)
    }

    override suspend fun warn(str: String) {
        Logger.c(str)
    }
}
