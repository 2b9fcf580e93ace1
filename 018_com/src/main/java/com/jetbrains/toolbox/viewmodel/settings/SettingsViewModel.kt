/*
 * Declares what the settings screen talks to. A screen-wide StateFlow of SettingsViewState sits
 * beside one nested sub-model per section, and each sub-model exposes its own state slice and the
 * callbacks the UI invokes on user input. The UI collects these flows to render and reports each
 * edit through the matching on…Change method. How edits are stored or applied is left to
 * implementations. Proxy.Transactional adds explicit save and reset on top of the plain Proxy
 * callbacks.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.Level
import kotlin.time.Duration

interface SettingsViewModel {
    /**
     * Covers the whole screen. Most sub-models expose their own narrower state, typed by a class
     * nested in SettingsViewState.
     */
    val state: StateFlow<SettingsViewState>

    val about: About

    val accounts: Accounts

    val appearance: Appearance

    val tools: Tools

    val proxy: Proxy

    val advanced: Advanced

    val internal: Internal

    /**
     * Takes the same FusEnums.UIGenerator type that the sections' onSectionExpand methods receive,
     * together with the tab being switched to.
     */
    fun onTabSwitch(tab: FusEnums.UITab, generator: FusEnums.UIGenerator)

    /**
     * About declares a method with the same signature, so both the screen and its About section
     * can forward this click.
     */
    fun onShowLogFilesClick()

    interface Appearance {
        val state: StateFlow<SettingsViewState.Appearance>

        fun onLanguageChange(language: UILanguage)

        fun onRegionChange(region: UIRegion)

        fun onThemeChange(theme: Theme)

        fun onBackgroundEffectsChange(effects: BackgroundEffects)

        fun onAutostartChange(value: Boolean)

        fun onStartMenuShortcutChange(value: Boolean)

        fun onUpdateAppAutomaticallyChange(value: Boolean)

        fun onAnonymousStatisticsChange(value: Boolean)

        // The hotkey arrives as a raw String, and any parsing or validation is up to the
        // implementation.
        fun onHotkeyValueChanged(value: String)

        fun onScaleChange(value: Float)
    }

    interface Tools {
        val state: StateFlow<SettingsViewState.Tools>

        fun navigateToLeftoverIDEDirectories()

        fun navigateToFrontendToolsCleanup()

        fun onSectionExpand(generator: FusEnums.UIGenerator)

        fun onUpdateAllAutomaticallyChange(value: Boolean)

        fun onCreateStartMenuShortcutsChange(value: Boolean)

        fun onCreateFileAssociationChange(value: Boolean)

        fun onGenerateShellScriptsChange(value: Boolean)

        fun onInstantRollbackChange(value: Boolean)

        /**
         * Unlike the boolean setters, this returns a nullable String, as do the two validate
         * methods below, so callers must handle both null and non-null results.
         */
        fun onInstallLocationChange(path: String): String?

        fun onShellLaunchersLocationChange(path: String): String?

        fun validateInstallLocation(path: String): String?

        fun validateShellScriptsLocation(path: String): String?

        fun cleanBackups()

        fun cleanDownloadCache()
    }

    interface Proxy {
        val state: StateFlow<SettingsViewState.Proxy>

        fun onSectionExpand(generator: FusEnums.UIGenerator)

        /**
         * Type is nested in SettingsViewState.Proxy, so the allowed proxy kinds come from the
         * state model, not from this interface.
         */
        fun onProxyTypeChange(type: SettingsViewState.Proxy.Type)

        fun onConfigurationUrlChange(url: String)

        fun onHostChange(host: String)

        /**
         * Port is taken as text straight from the input field. Conversion to a number, and
         * rejection of non-numeric input, happen in the implementation.
         */
        fun onPortChange(port: String)

        fun onUsernameChange(username: String)

        fun onPasswordChange(password: String)

        fun openSystemProxySettings()

        fun loadPasswordOnce()

        /**
         * Generic over the result type. The caller's suspending block produces the value, and the
         * nullable return lets the block yield null.
         */
        suspend fun <T> testConnection(block: suspend () -> T?): T?

        interface Transactional : Proxy {
            // Callers that omit the argument pass true for resetAuthState.
            fun save(resetAuthState: Boolean = true)

            // Paired with save in Transactional. Plain Proxy has neither, so only holders of this
            // subtype can commit or discard edits.
            fun reset()
        }
    }

    interface Advanced {
        val state: StateFlow<SettingsViewState.Advanced>

        fun onSectionExpand(generator: FusEnums.UIGenerator)

        fun onShowInstalledBuildChange(value: Boolean)

        fun onAllowPatchesChange(value: Boolean)

        fun onSubmitExceptionsAutomaticallyChange(value: Boolean)

        fun onAdditionalHeaderNameChange(value: String)

        fun onAdditionalHeaderValueChange(value: String)

        fun onGraphicsApiChange(value: GraphicsApi)

        fun onLoggingLevelChange(value: Level)

        fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity)

        fun onSshExecutableChange(value: SshExecutable)

        /**
         * Returns a Boolean, unlike the other Advanced setters, so the caller learns the outcome
         * of the path change.
         */
        fun onCustomSshExecutablePathChange(path: String): Boolean

        fun loadAdditionalHeaderOnce()

        companion object {
            // Ordered lists for the UI to offer. Logging levels run from OFF up to TRACE, the most
            // verbose, and HTTP verbosity runs from None to Headers.
            val availableLoggingLevels: List<Level> =
                listOf(Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE)
            val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity> =
                listOf(HttpLoggingVerbosity.None, HttpLoggingVerbosity.Basic, HttpLoggingVerbosity.Headers)
        }
    }

    interface About {
        /**
         * A plain value rather than a StateFlow, so readers see no later updates through this
         * property.
         */
        val state: AppVersionState

        fun onLinkClick(url: String)

        fun onShowLogFilesClick()

        fun onThirdPartyLinkClick()
    }

    interface Accounts {
        val state: StateFlow<SettingsViewState.Accounts>

        /**
         * Carries Unit only, as a signal that a login happened without user action. It is a
         * SharedFlow, so it holds no current value the way state does.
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

    interface Internal {
        val state: StateFlow<SettingsViewState.Internal>

        fun onToolFeedSourceChange(source: ToolFeedSource)

        fun onToolFeedPathChange(path: String)

        fun onToolFeedUrlChange(url: String)

        fun onPluginsSourceChange(source: MarketplaceInstance)

        fun onSectionExpand(generator: FusEnums.UIGenerator)

        fun onAnimatedBorderStyleChange(value: Boolean)

        fun onWelcomeChange(value: Boolean)

        fun onShowHiddenToolsChange(value: Boolean)

        fun onGatewayIntegrationChange(value: Boolean)

        fun onDevcontainersIntegrationChange(value: Boolean)

        fun onBrowserIntegrationChange(value: Boolean)

        fun onShowBandwidthUsageChange(value: Boolean)

        fun onLogTransportMetricsChange(value: Boolean)

        fun onAdvancedIDEDirectoryManagementChange(value: Boolean)

        fun onEnableLicenseUIChange(value: Boolean)

        fun onUseModernClientConnectionFlowChange(value: Boolean)

        /**
         * Takes raw text, as Appearance.onHotkeyValueChanged does.
         */
        fun onAiChatHotkeyChange(value: String)

        fun onFrameFreezeDetectChange(value: Boolean)

        /**
         * Uses kotlin.time.Duration, so callers pass a typed span instead of a bare number of
         * milliseconds.
         */
        fun onAdditionalLatencyChange(value: Duration)

        fun throwException()

        fun showUnsentStatistics()

        fun forceSubmitStatistics()

        fun onNewEnvironmentFormBusyExtensionTimeChange(value: Duration)
    }

    /**
     * No property of SettingsViewModel returns this type, so implementations are obtained
     * separately.
     */
    interface AboutEnvironment {
        val state: StateFlow<AboutEnvironmentState>
    }
}
