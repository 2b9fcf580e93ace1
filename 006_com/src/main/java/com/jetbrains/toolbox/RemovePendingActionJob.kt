/*
 * Drops a pending action by id, then tells certificateFlow it was removed.
 */
package com.jetbrains.toolbox

suspend fun PatchApplier.removePendingAction(id: String) {
    pendingActions.remove(id)
    certificateFlow.notifyRemoved(id)
}
