/*
 * Loads the reporter's remote configuration, then builds a metrics batch and sends it only when
 * one is returned.
 */
package com.jetbrains.toolbox

import c.a.CoroutineScope

private class CurrentItemSyncBlock(private val lockedUpdate: LockedUpdateCoroutine) {
    suspend fun CoroutineScope.run() {
        lockedUpdate.reporter.loadRemoteConfig()

        MetricsReporter.buildBatch(lockedUpdate.reporter)?.let {
            lockedUpdate.reporter.sendMetrics(it)
        }
    }
}
