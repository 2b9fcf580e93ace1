/*
 * Timer task that runs the reporter's summary, then, while holding the reporter's state lock,
 * cancels the hourly timer if the reporter is disabled and launches a PendingUpdateTask.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import java.util.concurrent.locks.Lock

class TimerCancelTask(private val reporter: DiagnosticsReporter) : TimerTask() {

    override fun run() {
        // Runs before the lock is taken, so the summary is not guarded by stateLock.
        reporter.runSummary()

        val lock: Lock = reporter.stateLock
        lock.lock()

        try {
            if (!reporter.isEnabled) {
                reporter.hourlyTimer.cancel()
            }

            Dispatcher.launch(PendingUpdateTask(this))
        } finally {
            lock.unlock()
        }
    }
}
