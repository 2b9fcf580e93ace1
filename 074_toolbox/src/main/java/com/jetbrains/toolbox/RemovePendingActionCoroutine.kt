package com.jetbrains.toolbox

// Remove pending action coroutine
suspend fun removePendingAction(registry: TaskRegistry, key: String) {
    registry.tasksOf.remove(key)
    registry.queueOf.dispatch(key)
}
