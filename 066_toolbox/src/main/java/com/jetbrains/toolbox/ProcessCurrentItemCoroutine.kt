/*
 * Refreshes the reporter's config and sends any pending report, with no lock and no enabled check.
 */
package com.jetbrains.toolbox

internal class ProcessCurrentItemCoroutine(private val owner: LockedBlockingCoroutine) {
    /**
     * Executes the coroutine body.
     */
    suspend fun run() {
        val reporter = owner.reporter
        reporter.refreshConfig()
        val report = reporter.getPendingReport()
        if (report != null) {
            reporter.sendMetrics(report)
        }
    }
}
