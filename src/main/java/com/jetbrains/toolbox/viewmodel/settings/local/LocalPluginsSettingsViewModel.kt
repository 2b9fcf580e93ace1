/*
 * Exposes the plugins section of the settings screen as a state flow and writes the plugin
 * auto-update choice back through the settings manager. The state pairs the current value with
 * whether that setting is locked.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updatePluginsSettings
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class LocalPluginsSettingsViewModel(
    coroutineScope: CoroutineScope,
    private val settingsManager: SettingsManager,
    private val lockedSettingsProvider: LockedSettingsProvider,
) : SettingsViewModel.Plugins {

    /**
     * Holds null until the first subscriber arrives (Lazily), then re-emits whenever either the
     * settings or the lock set changes.
     */
    override val state = combine(
        settingsManager.settings,
        lockedSettingsProvider.lockedSettings
    ) { settings, lockedSettings ->
        SettingsViewState.Plugins(
            LockableValue(
                settings.plugins.updateToolboxPluginsAutomatically,
                LockedSetting.UpdateToolboxPluginsAutomatically in lockedSettings
            )
        )
    }.stateIn(coroutineScope, SharingStarted.Lazily, null)

    /**
     * The new value is passed as the first positional argument of copy.
     */
    override fun onAutoUpdaterChange(value: Boolean) {
        settingsManager.updatePluginsSettings { it.copy(value) }
    }
}
