package com.jetbrains.toolbox

import kotlin.concurrent.withLock

/**
 * Under the sender's lock, flushes and then either uploads the loaded configuration or clears the log file.
 */
internal class SessionRefreshTask(private val watcher: CancelTimerTask) : () -> Unit {
    private fun refresh() {
        val isDebug = InstalledTool.isDebug()
        return watcher.messageSender.stateLock.withLock {
            watcher.messageSender.flush()
            val config = watcher.messageSender.loadConfig() ?: return@withLock

            if (watcher.messageSender.isReady() && watcher.messageSender.isEnabled()) {
                watcher.messageSender.runUpload(config)
                if (isDebug) return
            }

            watcher.messageSender.clearLogFile()
        }
    }

    override fun invoke() = refresh()
}
