/*
 * Publishes the current application statuses to the manager's state flow for collectors.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationManagerImpl.emitApplicationStatuses() {
    _state.emit(applicationStatuses)
}
