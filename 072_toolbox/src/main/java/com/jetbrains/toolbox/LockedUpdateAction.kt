/*
 * Runs an update check while holding the scheduler's lock, clearing its timerTask first so both
 * changes happen as one locked step.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

internal class LockedUpdateAction(
    private val updateScheduler: UpdateScheduler
) : (ChangeEvent, DownloadController) -> Unit {

    override fun invoke(change: ChangeEvent, controller: DownloadController) {
        updateScheduler.lock.withLock {
            updateScheduler.timerTask = null
            updateScheduler.checkForUpdatesOf(change, controller)
        }
    }
}
