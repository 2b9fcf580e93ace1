/*
 * Declares the settings screen's view-model contract as one root interface with nested section
 * interfaces. Each section exposes a StateFlow of its slice of SettingsViewState, plus callbacks
 * the UI invokes when the user edits a value or presses a button. The root gathers the sections,
 * and all except Tools are nullable, so a caller can read a section's state only after checking
 * that the section exists. Changes flow from UI callbacks into the implementation, and results
 * come back through the state flows.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.Level

interface SettingsViewModel {

  /**
   * A StateFlow always holds a current value, so the screen can render immediately and then
   * re-render on every emission.
   */
  val state: StateFlow<SettingsViewState>

  /**
   * Nullable, like most sections below; only tools is guaranteed non-null, so UI code must
   * null-check the others before use.
   */
  val about: About?

  val accounts: Accounts?

  val appearance: Appearance?

  val tools: Tools

  val proxy: Proxy?

  val advanced: Advanced?

  val internal: Internal?

  fun onTabSwitch(prevTab: FusEnums.UITab, newTab: FusEnums.UIGenerator)

  /**
   * The same action is also declared on About, so the root and the About section each expose their
   * own entry point for it.
   */
  fun onShowLogFilesClick()

  fun onThirdPartyLinkClick()

  interface Appearance {

    val state: StateFlow<SettingsViewState.Appearance>

    fun onLanguageChange(language: UILanguage)

    fun onLocalizeToolsChange(localizeTools: Boolean)

    fun onThemeChange(theme: Theme)

    fun onAutostartChange(autostart: Boolean)

    fun onStartMenuShortcutChange(startMenuShortcut: Boolean)

    fun onUpdateAppAutomaticallyChange(updateAppAutomatically: Boolean)

    fun onAnonymousStatisticsChange(anonymousStatistics: Boolean)

    fun onHotkeyValueChanged(hotkey: String)

    fun openUrl(url: String)

  }

  interface Internal {
    val state: StateFlow<SettingsViewState.Internal>

    fun onSectionExpand(section: FusEnums.UIGenerator)

    fun onWindowModeChange(enabled: Boolean)

    fun onUseStagingChange(enabled: Boolean)

    fun onShowHiddenToolsChange(enabled: Boolean)

    fun onBrowserIntegrationChange(enabled: Boolean)

    fun throwException()

    fun showUnsentStatistics()

    fun forceSubmitStatistics()
  }

  interface Advanced {

    val state: StateFlow<SettingsViewState.Advanced>

    fun onSectionExpand(section: FusEnums.UIGenerator)

    fun onShowInstalledBuildChange(showInstalledBuild: Boolean)

    fun onAllowPatchesChange(allowPatches: Boolean)

    fun onSubmitExceptionsAutomaticallyChange(submitExceptionsAutomatically: Boolean)

    fun onAdditionalHeaderNameChange(name: String)

    fun onAdditionalHeaderValueChange(value: String)

    fun onGraphicsApiChange(graphicsApi: GraphicsApi)

    fun onLoggingLevelChange(level: Level)

    fun onHttpLoggingVerbosityChange(level: HttpLoggingVerbosity)

    fun loadAdditionalHeaderOnce()

    companion object {

      // Ordered from least to most verbose, from OFF up to TRACE, so a picker built from this list
      // shows levels in that order.
      val availableLoggingLevels = listOf(Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE)

      // Ordered from least to most detail, from None through Basic to Headers.
      val availableHttpLoggingVerbosity = listOf(HttpLoggingVerbosity.None, HttpLoggingVerbosity.Basic, HttpLoggingVerbosity.Headers)
    }
  }

  interface Proxy {

    val state: StateFlow<SettingsViewState.Proxy>

    fun onSectionExpand(section: FusEnums.UIGenerator)

    fun onEnabledChange(enabled: Boolean)

    fun onProxyTypeChange(type: SettingsViewState.Proxy.Type)

    fun onConfigurationUrlChange(url: String)

    fun onHostChange(host: String)

    /**
     * The port arrives as raw text, so any numeric parsing or range checking is up to the
     * implementation.
     */
    fun onPortChange(port: String)

    fun onUsernameChange(username: String)

    fun onPasswordChange(password: String)

    fun openSystemProxySettings()

    fun loadPasswordOnce()
  }

  interface Tools {
    val state: StateFlow<SettingsViewState.Tools>

    fun navigateToLeftoverIDEDirectories()

    fun onSectionExpand(section: FusEnums.UIGenerator)

    fun onUpdateAllAutomaticallyChange(updateAllAutomatically: Boolean)

    fun onCreateStartMenuShortcutsChange(createStartMenuShortcuts: Boolean)

    fun onCreateFileAssociationChange(createFileAssociation: Boolean)

    fun onGenerateShellScriptsChange(generateShellScripts: Boolean)

    fun onInstantRollbackChange(instantRollback: Boolean)

    fun onInstallLocationChange(installLocation: String): String

    fun onShellLaunchersLocationChange(shellLaunchers: String): String

    /**
     * The result is nullable, so callers must handle both the null and the non-null outcome.
     */
    fun validateInstallLocation(installLocation: String): String?

    fun validateShellScriptsLocation(shellScriptsLocation: String): String?

    fun cleanBackups()

    fun cleanDownloadCache()
  }

  interface Accounts {

    val state: StateFlow<SettingsViewState.Accounts>

    /**
     * The payload is Unit, so each emission is only a signal that carries no data.
     */
    val loggedInAutomatically: SharedFlow<Unit>

    fun onCreateAccountClicked()

    fun leaveEnterprise()

    fun login()

    fun logout()

    fun cancelLogin()

    fun startTroubleshooting()

    fun endTroubleshooting()
  }

  interface About {

    /**
     * A plain value rather than a flow, so this interface offers no stream for observing changes
     * to it.
     */
    val state: AppVersionState

    fun onLinkClick(link: String)

    fun onShowLogFilesClick()
  }
}
