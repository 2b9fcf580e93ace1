package com.jetbrains.toolbox

/**
 * Refresh the update state whenever a tick arrives.
 *
 * @property manager the update manager parent.
 */
private class UpdateCheckTask(private val manager: UpdateManager2) {
    suspend operator fun invoke(value: Unit) {
        manager.refreshState()
    }
}
