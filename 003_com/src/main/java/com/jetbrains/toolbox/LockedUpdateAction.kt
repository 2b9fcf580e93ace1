/*
 * Runs the scheduler's update check under the scheduler's own lock, clearing its pending task
 * first.
 */
package com.jetbrains.toolbox

internal class LockedUpdateAction(
    private val scheduler: UpdateScheduler,
) : (ItemList, ActionSession) -> Unit {
    override operator fun invoke(p1: ItemList, p2: ActionSession) {
        runLocked(p1, p2)
    }

    fun runLocked(itemList: ItemList, actionSession: ActionSession) {
        val lock = scheduler.lock
        lock.lock()
        try {
            // Both steps run while the lock is held, with pendingTask cleared before checkUpdates
            // starts.
            scheduler.pendingTask = null
            scheduler.checkUpdates(itemList, actionSession)
        } finally {
            lock.unlock()
        }
    }
}
