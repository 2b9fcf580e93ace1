/*
 * Publishes the manager's current application statuses to its state flow.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationManagerImpl.emitApplicationStatuses() {
    _state.emit(applicationStatuses)
}
