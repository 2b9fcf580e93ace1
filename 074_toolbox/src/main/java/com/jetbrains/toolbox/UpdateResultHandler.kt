package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

/**
 * Refresh the update state whenever the settings change.
 *
 * @property manager update manager parent.
 */
private class UpdateResultHandler(private val manager: UpdateManager2) {
    suspend operator fun invoke(value: Pair<AppSettings, AppSettings>) {
        manager.refreshState()
    }
}
