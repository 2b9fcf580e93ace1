/*
 * Removes a pending task by its key, then emits that key.
 */
package com.jetbrains.toolbox

internal suspend fun TaskRunner.removePendingAction(key: String) {
  tasks.remove(key)
  taskQueue.emit(key)
}
