/*
 * Under the scheduler's lock, clears the pending task, then processes the catalog's updates with
 * the given download task.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

internal class TaskCompletionHandler(private val scheduler: UpdateScheduler) : (EntryCatalog, DownloadTask) -> Unit {
    override fun invoke(model: EntryCatalog, downloadTask: DownloadTask) {
        scheduler.lock.withLock {
            scheduler.pendingTask = null
            scheduler.processUpdates(model, downloadTask)
        }
    }
}
