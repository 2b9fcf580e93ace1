/*
 * Builds the appearance settings screen state and writes the user's edits back. The state combines
 * three sources: the toolbox settings, the set of locked settings and the region from the IntelliJ
 * preference manager. It is kept as an eagerly shared StateFlow in the UI scope. Most change
 * handlers rewrite a nested part of the settings through SettingsManager.updateSettings, and that
 * change then flows back into the state. Region is the exception: it goes to the preference
 * manager. Language and region changes also log a usage counter event first.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.desktop.SystemTheme
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.HotkeySeparator
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.desktop.hotkeys.fromString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.ui.ZoomScales
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LocalAppearanceSettingsViewModel(
  private val intellijPreferenceManager: IntellijPreferenceManager,
  private val settingsManager: SettingsManager,
  lockedSettingsProvider: LockedSettingsProvider,
  private val statisticsManager: StatisticsManager,
  private val os: Os,
  uiCoroutineScope: CoroutineScope,
  windowManager: WindowManager,
) : SettingsViewModel.Appearance {

  init {
    // The watcher runs as a coroutine in the UI scope, so it lasts as long as that scope, and it
    // is handed this view model itself.
    uiCoroutineScope.launch {
      AppearanceWindowWatcher(
        windowManager = windowManager,
        viewModel = this@LocalAppearanceSettingsViewModel
      ).watchWindow()
    }
  }

  // The system theme is offered only where the desktop supports it
  private val availableThemes = listOfNotNull(
    Theme.Light,
    if (SystemTheme.isSupported()) Theme.System else null,
    Theme.Dark
  )
  /**
   * combine emits again whenever any of the three sources emits. SharingStarted.Eagerly starts
   * collecting at once, and the initial value is built from each source's current value, so
   * readers get a complete state before the first combined emission.
   */
  override val state: StateFlow<SettingsViewState.Appearance> = combine(
    settingsManager.settings,
    lockedSettingsProvider.lockedSettings,
    intellijPreferenceManager.region
  ) { settings, lockedSettings, region -> createAppearanceSettings(settings, lockedSettings, region) }.stateIn(
    scope = uiCoroutineScope,
    started = SharingStarted.Eagerly,
    initialValue = createAppearanceSettings(
      settingsManager.settings.value,
      lockedSettingsProvider.lockedSettings.value,
      intellijPreferenceManager.region.value
    )
  )


  /**
   * A plain mapping with no side effects. Each lock flag is set by membership in lockedSettings:
   * if it contains SendStatistics, anonymousStatistics becomes
   * LockableValue(settings.statistics.enabled, isLocked = true). The hotkey is stored as a string
   * and is parsed back into a Hotkey here.
   */
  private fun createAppearanceSettings(
    settings: SelfSettings,
    lockedSettings: Collection<LockedSetting>,
    region: com.jetbrains.toolbox.i18n.UIRegion
  ): SettingsViewState.Appearance = SettingsViewState.Appearance(
    updateQuality = settings.update.filter.quality,
    supportedLanguages = settings.supportedLanguages,
    language = settings.ui.language,
    region = region,
    availableThemes = availableThemes,
    theme = settings.ui.theme,
    autostart = settings.autostart,
    // The start menu shortcut exists only on Windows
    startMenuShortcut = if (os == Os.Windows) settings.startMenuShortcut else null,
    updateAppAutomatically = LockableValue(
      value = settings.update.installAutomatically,
      isLocked = LockedSetting.InstallUpdatesAutomatically in lockedSettings
    ),
    anonymousStatistics = LockableValue(
      value = settings.statistics.enabled,
      isLocked = LockedSetting.SendStatistics in lockedSettings
    ),
    hotkey = Hotkey.fromString(settings.ui.hotkey),
    backgroundEffects = settings.ui.backgroundEffects,
    availableScales = ZoomScales.availableScales,
    scale = settings.ui.scale,
  )

  override fun onLanguageChange(value: UILanguage) {
    // The counter event records the mouse as generator and the language as its string form, and it
    // is logged before the setting is saved.
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.CHANGE_LANGUAGE
      generator = FusEnums.UIGenerator.MOUSE
      language = value.toString()
    }
    // Only the ui.language field changes; copy keeps every other field of the settings and of ui
    // as it was.
    settingsManager.updateSettings { it.copy(ui = it.ui.copy(language = value)) }
  }

  /**
   * The region is not kept in SettingsManager. The preference manager owns it, and its region flow
   * is one of the sources combined into state.
   */
  override fun onRegionChange(value: com.jetbrains.toolbox.i18n.UIRegion) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.CHANGE_REGION
      generator = FusEnums.UIGenerator.MOUSE
      region = value
    }
    intellijPreferenceManager.updateRegion(value)
  }

  override fun onThemeChange(value: com.jetbrains.toolbox.settings.Theme) {
    settingsManager.updateSettings { it.copy(ui = it.ui.copy(theme = value)) }
  }

  override fun onBackgroundEffectsChange(backgroundEffects: BackgroundEffects) {
    settingsManager.updateSettings { it.copy(ui = it.ui.copy(backgroundEffects = backgroundEffects)) }
  }

  override fun onAutostartChange(value: Boolean) {
    settingsManager.updateSettings { it.copy(autostart = value) }
  }

  override fun onStartMenuShortcutChange(value: Boolean) {
    settingsManager.updateSettings { it.copy(startMenuShortcut = value) }
  }

  override fun onUpdateAppAutomaticallyChange(value: Boolean) {
    // This only writes the value. Whether the toggle shows as locked still comes from
    // lockedSettings in createAppearanceSettings.
    settingsManager.updateSettings { it.copy(update = it.update.copy(installAutomatically = value)) }
  }

  override fun onAnonymousStatisticsChange(value: Boolean) {
    settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(enabled = value)) }
  }

  /**
   * The hotkey is saved as a string joined with the Plus separator. createAppearanceSettings reads
   * that string back with Hotkey.fromString.
   */
  override fun onHotkeyValueChanged(value: Hotkey?) {
    settingsManager.updateSettings {
      it.copy(
        ui = it.ui.copy(hotkey = Hotkey.format(value, HotkeySeparator.Plus))
      )
    }
  }

  /**
   * This is internal, so only code in this module can ask the preference manager to refresh its
   * region.
   */
  internal fun refreshRegion() = intellijPreferenceManager.refreshRegion()

  /**
   * The scale is stored as given. The offered values come from ZoomScales.availableScales in the
   * state and are not checked here.
   */
  override fun onScaleChange(scale: Float) {
    settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = scale)) }
  }

}
