/*
 * Backs the appearance settings screen by merging stored settings, the set of locked settings and
 * the region held by intellijPreferenceManager into one state flow, and by turning each UI change
 * back into a write. Reads go through combineStates, so an emission from any of the three sources
 * rebuilds the whole view state. Most writes replace a nested part of the settings with copy
 * inside settingsManager.updateSettings. Region is the exception: it is written through
 * intellijPreferenceManager and reaches the state only through that manager's region flow.
 * Language and region changes are logged as usage statistics before they are written.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter

@Suppress("EXPERIMENTAL_API_USAGE")
class LocalAppearanceSettingsViewModel(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val settingsManager: SettingsManager,
    lockedSettingsProvider: LockedSettingsProvider,
    private val themeManager: ThemeManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val os: OS.Type,
    coroutineScope: CoroutineScope,
    uiWindowManager: UIWindowManager,
) : SettingsViewModel.Appearance {

    init {
        // Each time the window gains focus, pick up preference changes made outside
        coroutineScope.launch {
            // The filter keeps only true emissions, so losing focus does nothing and each regain
            // of focus triggers one reload. The collection lasts as long as coroutineScope does.
            uiWindowManager.isWindowFocused().filter { it }.collect {
                intellijPreferenceManager.reloadRegion()
            }
        }
    }

    /**
     * Built once at construction, in the order Light, System, Dark. When the system theme is
     * unsupported, takeIf yields null and listOfNotNull drops it, leaving [Light, Dark].
     */
    private val availableThemes = listOfNotNull(
        Theme.Light,
        Theme.System.takeIf { themeManager.isSystemThemeSupported },
        Theme.Dark,
    )

    /**
     * Each rebuild sets startMenuShortcut to null on any OS other than Windows and sets hotKey to
     * null on Linux Wayland. lockedBy is true only when the matching LockedSetting is in the
     * current locked collection, for example when SendStatistics is present for
     * anonymousStatistics.
     */
    override val state: StateFlow<SettingsViewState.Appearance> = combineStates(
        settingsManager.settings,
        lockedSettingsProvider.lockedSettings,
        intellijPreferenceManager.region
    ) { currentSettings: SelfSettings, currentLockedSettings: Collection<LockedSetting>, currentRegion: UIRegion ->
        SettingsViewState.Appearance(
            quality = currentSettings.update.filter.quality,
            availableLanguages = currentSettings.supportedLanguages,
            currentLanguage = currentSettings.ui.language,
            currentRegion = currentRegion,
            localizeTools = currentSettings.tools.localizeTools,
            availableThemes = availableThemes,
            currentTheme = currentSettings.ui.theme,
            autostart = currentSettings.autostart,
            startMenuShortcut = currentSettings.startMenuShortcut.takeIf { os == OS.Type.Windows },
            updateAppAutomatically = LockableValue(
                value = currentSettings.update.installAutomatically,
                lockedBy = LockedSetting.InstallUpdatesAutomatically in currentLockedSettings
            ),
            anonymousStatistics = LockableValue(
                value = currentSettings.statistics.enabled,
                lockedBy = LockedSetting.SendStatistics in currentLockedSettings
            ),
            hotKey = currentSettings.ui.hotkey.takeIf { !com.jetbrains.toolbox.OS.isLinuxWayland() },
            backgroundEffects = currentSettings.ui.backgroundEffects,
        )
    }

    override fun onLanguageChange(value: UILanguage) {
        // The event always records MOUSE as its generator, whatever the input source was, and it
        // is logged before the settings are written.
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.CHANGE_LANGUAGE
            generator = FusEnums.UIGenerator.MOUSE
            language = value.toString()
        }
        // Only ui.language is replaced, and the other ui fields are carried over by copy. The new
        // value reaches the screen when settingsManager.settings emits again.
        settingsManager.updateSettings {
            it.copy(ui = it.ui.copy(language = value))
        }
    }

    override fun onRegionChange(value: UIRegion) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.CHANGE_REGION
            generator = FusEnums.UIGenerator.MOUSE
            region = value
        }
        // Region is not stored in the settings, so the view state changes only once
        // intellijPreferenceManager.region emits the new value.
        intellijPreferenceManager.updateRegion(value)
    }

    override fun onLocalizeToolsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(tools = it.tools.copy(localizeTools = value))
        }
    }

    override fun onThemeChange(value: Theme) {
        settingsManager.updateSettings {
            it.copy(ui = it.ui.copy(theme = value))
        }
    }

    override fun onBackgroundEffectsChange(value: Boolean) {
        settingsManager.updateSettings {
            it.copy(ui = it.ui.copy(backgroundEffects = value))
        }
    }

    override fun onAutostartChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(autostart = value) }
    }

    override fun onStartMenuShortcutChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(startMenuShortcut = value) }
    }

    /**
     * No lock is checked here. Whether the displayed value can change while
     * InstallUpdatesAutomatically is locked depends on settingsManager and on how the UI reads
     * lockedBy.
     */
    override fun onUpdateAppAutomaticallyChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(update = it.update.copy(installAutomatically = value)) }
    }

    override fun onAnonymousStatisticsChange(value: Boolean) {
        settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = value)) }
    }

    override fun onHotkeyValueChanged(value: String) {
        // The hotkey string is stored exactly as given and is not parsed or checked in this
        // method.
        settingsManager.updateSettings {
            it.copy(ui = it.ui.copy(hotkey = value))
        }
    }

    override fun openUrl(url: String) {
        // The url goes to the OS integration layer without any change.
        osIntegrationManager.openUrl(url)
    }
}
