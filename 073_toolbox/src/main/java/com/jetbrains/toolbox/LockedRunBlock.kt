/*
 * Holds the reporter's state lock while it reloads remote configuration and builds a metrics
 * batch, then either sends the batch or clears the event file.
 */
package com.jetbrains.toolbox

import c.a.runBlocking
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

private class LockedRunBlock(private val refreshTask: LockedRefreshTask) {
    suspend fun run() {
        (MetricsReporter.getStateLock(refreshTask.reporter) as Lock).withLock {
            runBlocking {
                refreshTask.reporter.loadRemoteConfig()
                MetricsReporter.buildBatch(refreshTask.reporter)?.let {
                    // The batch is sent only when an update is available and the reporter has
                    // started; otherwise it is dropped by clearing the event file.
                    if (MetricsReporter.isUpdateAvailable(refreshTask.reporter) && MetricsReporter.isStarted(
                            refreshTask.reporter
                        )
                    ) {
                        refreshTask.reporter.sendMetrics(it)
                    } else {
                        MetricsReporter.clearEventFileStatic(refreshTask.reporter)
                    }
                }
            }
        }
    }
}
