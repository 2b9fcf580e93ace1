/*
 * Holding the reporter's metrics lock, refreshes config, then sends any pending report if config
 * exists and is enabled, otherwise reports the missing state.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking

internal class LockedRunCoroutine(
    private val owner: HourlyTask
) {
    /**
     * Executes the coroutine body.
     */
    suspend fun run() {
        val mutex = owner.reporter.getMetricsLock()
        mutex.lock()

        try {
            runBlocking {
                val reporter = owner.reporter
                reporter.refreshConfig()
                val report = reporter.getPendingReport()
                if (report != null) {
                    if (reporter.hasConfig() && reporter.isEnabled()) {
                        reporter.sendMetrics(report)
                    } else {
                        reporter.reportMissingState()
                    }
                }
            }
        } finally {
            // Releasing in finally frees the lock even when sending throws.
            mutex.unlock()
        }
    }
}
