/*
 * Two-argument callback that, while holding the scheduler's lock, clears the scheduler's task and
 * then processes the given entries with the task handle.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class LockedTaskAction(
  private val scheduler: UpdateScheduler
) : Lambda<Unit>(2), (EntryCollection, TaskHandle) -> Unit {

    override fun invoke(currentApps: EntryCollection, taskHandle: TaskHandle) {
        val lock = scheduler.getLock()
        lock.lock()

        try {
            scheduler.setTask(null)
            scheduler.runProcessItems(currentApps, taskHandle)
        } finally {
            lock.unlock()
        }

    }
}
