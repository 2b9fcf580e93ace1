/*
 * Removes the item's pending task, then dispatches its id on the task queue.
 */
package com.jetbrains.toolbox

suspend fun TaskManager.removePendingAction(itemId: String) {
    val pts: PendingTasks = this.tasks
    pts.remove(itemId)

    val queue: ItemTaskQueue = getQueue()
    queue.dispatch(itemId)
}
