/*
 * Declares the settings screen contract as a top-level state flow plus one nested interface per
 * section. Each section exposes its own state flow and handlers that the UI calls on user input.
 * About, Accounts and Appearance are nullable, so an implementation may leave those sections out.
 * Proxy.Transactional adds an explicit save and reset on top of the field-by-field proxy edits.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.Level
import kotlin.time.Duration

interface SettingsViewModel {

    /**
     * Holds the overall screen state, while each section below carries its own, finer-grained
     * state flow.
     */
    val state: StateFlow<SettingsViewState>

    val about: About?

    val accounts: Accounts?

    val appearance: Appearance?

    val tools: Tools

    val proxy: Proxy

    val advanced: Advanced

    val internal: Internal

    /**
     * Takes the tab and the UI generator, both typed as usage-statistics enums.
     */
    fun onTabSwitch(uiTab: FusEnums.UITab, uiGenerator: FusEnums.UIGenerator)

    fun onShowLogFilesClick()

    /**
     * Covers the account section: login and logout, leaving an enterprise, and troubleshooting.
     * The troubleshooting mode is entered and left through a pair of separate calls.
     */
    interface Accounts {
        val state: StateFlow<SettingsViewState.Accounts>

        /**
         * Emits when the user has been logged in automatically.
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

    /**
     * Covers the tool settings: the install and shell script locations, the shortcut and
     * association toggles, and cleanup of backups and the download cache.
     */
    interface Tools {
        val state: StateFlow<SettingsViewState.Tools>

        fun navigateToLeftoverIDEDirectories()

        fun navigateToFrontendToolsCleanup()

        fun onSectionExpand(uiGenerator: FusEnums.UIGenerator)

        fun onUpdateAllAutomaticallyChange(enabled: Boolean)

        fun onCreateStartMenuShortcutsChange(enabled: Boolean)

        fun onCreateFileAssociationChange(enabled: Boolean)

        fun onGenerateShellScriptsChange(enabled: Boolean)

        fun onInstantRollbackChange(enabled: Boolean)

        /**
         * Both location setters return a String, and the matching validators return a nullable
         * String.
         */
        fun onInstallLocationChange(location: String): String

        fun onShellLaunchersLocationChange(location: String): String

        fun validateInstallLocation(location: String): String?

        fun validateShellScriptsLocation(location: String): String?

        fun cleanBackups()

        fun cleanDownloadCache()
    }

    /**
     * Covers the appearance and general preferences: language, region, theme, autostart,
     * statistics consent and the hotkey.
     */
    interface Appearance {

        val state: StateFlow<SettingsViewState.Appearance>

        fun onLanguageChange(language: UILanguage)

        fun onRegionChange(region: UIRegion)

        fun onLocalizeToolsChange(enabled: Boolean)

        fun onThemeChange(theme: Theme)

        fun onBackgroundEffectsChange(enabled: Boolean)

        fun onAutostartChange(enabled: Boolean)

        fun onStartMenuShortcutChange(enabled: Boolean)

        fun onUpdateAppAutomaticallyChange(enabled: Boolean)

        fun onAnonymousStatisticsChange(enabled: Boolean)

        fun onHotkeyValueChanged(value: String)

        /**
         * Opens the browser at some url
         * @param url the url to open
         */
        fun openUrl(url: String)
    }

    /**
     * Covers the advanced options: patches, exception reporting, an additional HTTP header, the
     * graphics API and logging levels.
     */
    interface Advanced {
        fun onSectionExpand(uiGenerator: FusEnums.UIGenerator)

        fun onShowInstalledBuildChange(enabled: Boolean)

        fun onAllowPatchesChange(enabled: Boolean)

        fun onSubmitExceptionsAutomaticallyChange(enabled: Boolean)

        fun onAdditionalHeaderNameChange(name: String)

        fun onAdditionalHeaderValueChange(value: String)

        fun onGraphicsApiChange(graphicsApi: GraphicsApi)

        fun onLoggingLevelChange(level: Level)

        fun onHttpLoggingVerbosityChange(verbosity: HttpLoggingVerbosity)

        /**
         * Mirrors Proxy.loadPasswordOnce for the additional header value.
         */
        fun loadAdditionalHeaderOnce()

        val state: StateFlow<SettingsViewState.Advanced>

        /**
         * These lists hold the choices offered for the logging and HTTP verbosity selectors, in
         * the order given.
         */
        companion object {
            // The levels run from OFF to TRACE.
            val availableLoggingLevels = listOf(
                Level.OFF,
                Level.ERROR,
                Level.WARN,
                Level.INFO,
                Level.DEBUG,
                Level.TRACE
            )

            val availableHttpLoggingVerbosity = listOf(
                HttpLoggingVerbosity.None,
                HttpLoggingVerbosity.Basic,
                HttpLoggingVerbosity.Headers
            )
        }
    }

    /**
     * Covers the about section: links, log files and third-party notices.
     */
    interface About {
        fun onLinkClick(url: String)
        fun onShowLogFilesClick()
        fun onThirdPartyLinkClick()
        /**
         * Unlike the other sections, this state is a plain value rather than a StateFlow.
         */
        val state: AppVersionState
    }

    /**
     * Covers the proxy section: the proxy type, a configuration URL, host, port, credentials and a
     * connection test.
     */
    interface Proxy {
        val state: StateFlow<SettingsViewState.Proxy>

        fun onSectionExpand(uiGenerator: FusEnums.UIGenerator)

        fun onProxyTypeChange(type: SettingsViewState.Proxy.Type)

        fun onConfigurationUrlChange(url: String)

        fun onHostChange(host: String)

        fun onPortChange(port: String)

        fun onUsernameChange(username: String)

        fun onPasswordChange(password: String)

        fun openSystemProxySettings()

        /**
         * Loads the stored password, once
         */
        fun loadPasswordOnce()

        /**
         * This is a suspending call that takes a suspending block and returns a nullable value of
         * the block's type.
         */
        suspend fun <T> testConnection(block: suspend () -> T?): T?

        interface Transactional : Proxy {
            // closeAfter defaults to true when a caller omits it.
            fun save(closeAfter: Boolean = true)

            /**
             * Resets to the last saved state
             */
            fun reset()
        }
    }

    /**
     * Covers internal toggles and actions, such as staging, window modes, latency, exception
     * throwing and statistics submission.
     */
    interface Internal {
        fun onSectionExpand(uiGenerator: FusEnums.UIGenerator)

        fun onWindowModeChange(enabled: Boolean)

        fun onUseStagingChange(enabled: Boolean)

        fun onWelcomeChange(enabled: Boolean)

        fun onShowHiddenToolsChange(enabled: Boolean)

        fun onUseWideWindowChange(enabled: Boolean)

        fun onBrowserIntegrationChange(enabled: Boolean)

        fun onShowBandwidthUsageChange(enabled: Boolean)

        fun onFrameFreezeDetectChange(enabled: Boolean)

        fun onAdditionalLatencyChange(latency: Duration)

        fun throwException()

        fun showUnsentStatistics()

        fun forceSubmitStatistics()

        val state: StateFlow<SettingsViewState.Internal>
    }
}
