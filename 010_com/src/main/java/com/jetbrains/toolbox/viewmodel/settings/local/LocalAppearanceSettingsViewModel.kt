/*
 * Backs the appearance settings screen by turning the stored settings and the set of locked
 * settings into one observable view state, and by turning each user edit into a settings update.
 * Every handler hands the settings manager a transform that copies the old settings with a single
 * field replaced, so edits made elsewhere are kept. Of the handlers, only the language change also
 * records a usage-statistics event, and it does so before the update. URL opening is passed
 * straight to the OS integration layer.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.integration.OSIntegrationManager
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

import kotlinx.coroutines.flow.StateFlow

class LocalAppearanceSettingsViewModel(
  private val settingsManager: SettingsManager,
  lockedSettingsProvider: LockedSettingsProvider,
  private val themeManager: ThemeManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val statisticsManager: StatisticsManager,
  private val os: OS.Type
) : SettingsViewModel.Appearance {
  /**
   * listOfNotNull drops the null branch, so this gives [Light, System, Dark] when the theme
   * manager supports a system theme and [Light, Dark] otherwise, in that order; it is computed
   * once at construction.
   */
  private val availableThemes = listOfNotNull(
    Theme.Light,
    if (themeManager.isSystemThemeSupported) {
      Theme.System
    } else {
      null
    },
    Theme.Dark,
  )

  /**
   * Each emission is built from the current settings plus the locked-setting set; only
   * install-updates and statistics are wrapped as LockableValue, so the screen can show them as
   * locked. The start-menu shortcut is null on any OS type other than Windows, and the hotkey is
   * null under Wayland, which lets the view hide those controls.
   */
  override val state: StateFlow<SettingsViewState.Appearance> = (settingsManager.settings
    .combineStates(lockedSettingsProvider.lockedSettings) { settings: SelfSettings, lockedSettings ->
      SettingsViewState.Appearance(
        quality = settings.update.filter.quality,
        knownLanguages = settings.supportedLanguages,
        language = settings.ui.language,
        localizeTools = settings.tools.localizeTools,
        availableThemes = availableThemes,
        selectedTheme = settings.ui.theme,
        autostart = settings.autostart,
        startMenuShortcut = if (os == OS.Type.Windows) settings.startMenuShortcut else null,
        installUpdates = LockableValue(
          value = settings.update.installAutomatically,
          isLocked = lockedSettings.contains(LockedSetting.InstallUpdatesAutomatically)
        ),
        isStatisticsEnabled = LockableValue(
          value = settings.statistics.enabled,
          isLocked = lockedSettings.contains(LockedSetting.SendStatistics)
        ),
        // Global hotkeys are not offered under Wayland
        hotkey = if (!com.jetbrains.toolbox.OS.isLinuxWayland()) settings.ui.hotkey else null,
      )
    })

  override fun onLanguageChange(value: UILanguage) {
    // The event reports the new language as its string form and tags the action as mouse-driven.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.CHANGE_LANGUAGE
      generator = FusEnums.UIGenerator.MOUSE
      language = value.toString()
    }

    // Nested copy keeps the other ui fields, such as theme and hotkey, unchanged.
    settingsManager.updateSettings { oldSettings -> oldSettings.copy(ui = oldSettings.ui.copy(language = value)) }
  }

  override fun onLocalizeToolsChange(value: Boolean) {
    settingsManager.updateSettings { oldSettings ->
      oldSettings.copy(tools = oldSettings.tools.copy(localizeTools = value))
    }
  }

  override fun onThemeChange(value: Theme) {
    settingsManager.updateSettings { oldSettings ->
      oldSettings.copy(ui = oldSettings.ui.copy(theme = value))
    }
  }

  override fun onAutostartChange(value: Boolean) {
    settingsManager.updateSettings { oldSettings ->
      oldSettings.copy(autostart = value)
    }
  }

  override fun onStartMenuShortcutChange(value: Boolean) {
    settingsManager.updateSettings { oldSettings ->
      oldSettings.copy(startMenuShortcut = value)
    }
  }

  override fun onUpdateAppAutomaticallyChange(value: Boolean) {
    // The locked flag in state does not guard this handler, so it writes the value even when the
    // setting is shown as locked.
    settingsManager.updateSettings { oldSettings ->
      oldSettings.copy(update = oldSettings.update.copy(installAutomatically = value))
    }
  }

  override fun onAnonymousStatisticsChange(value: Boolean) {
    settingsManager.updateSettings { oldSettings ->
      oldSettings.copy(statistics = oldSettings.statistics.copy(enabled = value))
    }
  }

  /**
   * The hotkey string is stored as given.
   */
  override fun onHotkeyValueChanged(value: String) {
    settingsManager.updateSettings { oldSettings ->
      oldSettings.copy(ui = oldSettings.ui.copy(hotkey = value))
    }
  }

  override fun openUrl(url: String) {
    osIntegrationManager.openUrl(url)
  }
}
