/*
 * Sends Notifications messages to the tinylog Logger at info or error level and discards update
 * counts and progress.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingNotifications() : Notifications {
    override suspend fun showInfoMessage(message: String) {
        Logger.info(message)
    }

    override suspend fun showErrorMessage(message: String) {
        Logger.error(message)
    }

    override fun setUpdatesCount(count: Long) { }

    override fun setProgress(progress: ProgressData) { }
}
