/*
 * Whenever the active account list differs between the old and new settings, it clears the stored
 * lastModified stamp and schedules a refresh tagged LOGGED_IN.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.update

@JvmInline
internal value class SettingsChangeHandler(
    val impl: ApplicationManagerImpl,
) {
    suspend operator fun invoke(oldSettings: SelfSettings, newSettings: SelfSettings) {
        if (oldSettings.jba.active != newSettings.jba.active) {
            impl.storageManager.storage.update { it.copy(lastModified = 0) }
            impl.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        }
    }
}
