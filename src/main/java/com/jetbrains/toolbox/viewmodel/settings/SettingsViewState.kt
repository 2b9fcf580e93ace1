/*
 * An immutable snapshot of the settings screen, with one nullable section per settings page. Each
 * section is a nested data class made of plain values, lockable values and sealed states. Because
 * these are data classes, equality is structural and a changed state is produced with copy rather
 * than by mutation. The sealed types cover account login and proxy connection status as closed
 * sets, so a `when` over them can be exhaustive without an else branch.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.TerminalId
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.MarketplaceInstance
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.feed.ApplicationQuality
import kotlin.time.Duration
import org.tinylog.Level

/**
 * The title is a LocalizableString, so it is turned into text only when an I18n is applied. Every
 * section after it may be null independently of the others.
 */
data class SettingsViewState(
    val title: LocalizableString,
    val accounts: Accounts?,
    val appearance: Appearance?,
    val tools: Tools?,
    val terminal: Terminal?,
    val proxy: Proxy?,
    val plugins: Plugins?,
    val advanced: Advanced?,
    val internal: Internal?,
    val aboutEnvironment: AboutEnvironmentState?,
) {
    /**
     * Only googleAccount is non-null, so whenever Accounts exists it always carries a Google
     * account state, even if that state is LoggedOut.
     */
    data class Accounts(
        val jetBrainsAccount: JetBrainsAccount?,
        val enterprise: Enterprise?,
        val googleAccount: GoogleAccount,
    )

    /**
     * Of the four states, only LoggedIn carries data. allEmails is a single String rather than a
     * list.
     */
    sealed interface JetBrainsAccount {
        data object LoggedOut : JetBrainsAccount
        data object LoggingIn : JetBrainsAccount
        data class LoggedIn(
            val id: String,
            val fullName: String,
            val email: String,
            val allEmails: String,
            val isInternal: Boolean,
        ) : JetBrainsAccount
        data object Troubleshooting : JetBrainsAccount
    }

    /**
     * Unlike JetBrainsAccount, this interface has no Troubleshooting state.
     */
    sealed interface GoogleAccount {
        data object LoggedOut : GoogleAccount
        data object LoggingIn : GoogleAccount
        /**
         * id is private, so code outside the class cannot read it. It is still part of the
         * generated equals, hashCode, toString and copy, so two states that differ only in id are
         * not equal.
         */
        data class LoggedIn(
            private val id: String,
            val fullName: String,
            val email: String,
        ) : GoogleAccount
    }

    /**
     * account and its email are nullable, while companyName and tbeServerUrl are always present as
     * strings.
     */
    data class Enterprise(
        val account: Account?,
        val companyLogo: Image?,
        val companyName: String,
        val tbeServerUrl: String,
        val showLeaveButton: Boolean,
    ) {
        data class Account(
            val id: String,
            val fullName: String,
            val email: String?,
        )
    }

    /**
     * updateQuality is private, so it only affects equality, hashing and copy. Nothing here checks
     * that language, theme or scale is a member of its matching available list.
     */
    data class Appearance(
        private val updateQuality: ApplicationQuality,
        val supportedLanguages: List<UILanguage>,
        val language: UILanguage,
        val region: UIRegion,
        val availableThemes: List<Theme>,
        val theme: Theme,
        val autostart: Boolean,
        val startMenuShortcut: Boolean?,
        val updateAppAutomatically: LockableValue<Boolean>,
        val anonymousStatistics: LockableValue<Boolean>,
        val hotkey: Hotkey?,
        val backgroundEffects: BackgroundEffects,
        val availableScales: List<Float>,
        val scale: Float,
    )

    data class Tools(
        val updateAllAutomatically: LockableValue<Boolean>?,
        val updateParallelism: UpdateParallelism?,
        val createStartMenuShortcuts: Boolean?,
        val createFileAssociations: Boolean?,
        val generateShellScripts: Boolean?,
        val instantRollback: Boolean?,
        val diskUsage: DiskUsage,
        val installLocation: Location?,
        val filePickerAvailable: Boolean,
        val shellLaunchersLocation: Location?,
        val hasFrontendTools: Boolean,
        val frontendToolsSize: FileSize,
    )

    /**
     * limit is kept even when limited is false. No range is enforced on it, so zero or a negative
     * value can be stored.
     */
    data class UpdateParallelism(
        val limited: Boolean,
        val limit: Int,
    )

    /**
     * customExecutable is a non-null String, so an empty value has to be represented by the
     * string's contents rather than by null.
     */
    data class Terminal(
        val applications: List<TerminalApplication>,
        val target: TerminalLaunchTarget,
        val selectedUnavailable: Boolean,
        val discoveryFailed: Boolean,
        val customExecutableSupported: Boolean,
        val customExecutable: String,
    )

    data class TerminalApplication(
        val id: TerminalId,
        val productName: String,
    )

    /**
     * Both the current path and its default are stored, so a caller can compare the two.
     */
    data class Location(
        val value: String,
        val defaultValue: String,
    )

    /**
     * The last two fields default to null, so callers that build DiskUsage can leave them out. The
     * cache sizes and the isDownloadCacheEmpty flag are stored separately and are not derived from
     * one another.
     */
    data class DiskUsage(
        val cleaningDownloadCache: Boolean,
        val removingPreviousVersions: Boolean,
        val hasLeftovers: Boolean,
        val leftoversSize: FileSize,
        val downloadCacheSize: FileSize,
        val isDownloadCacheEmpty: Boolean,
        val backupsSize: FileSize,
        val notificationsEnabled: Boolean? = null,
        val notificationThresholdBytes: Long? = null,
    )

    /**
     * port is kept as a String, so text that is not a number can be held here. Only username and
     * password may be null.
     */
    data class Proxy(
        val availableTypes: List<Type>,
        val type: Type,
        val configurationUrl: String,
        val host: String,
        val port: String,
        val username: String?,
        val password: String?,
        val enabled: Boolean,
        val systemProxySettingsAvailable: Boolean,
        val status: ConnectionStatus,
    ) {
        // Each constant wraps its label in trl, and that label is only resolved when localize is
        // called. For example, Disabled is shown with the label "Disable".
        enum class Type(private val string: LocalizableString) {
            System(trl("System settings")),
            Automatic(trl("Automatic")),
            HTTP(trl("HTTP")),
            SOCKS(trl("SOCKS")),
            Disabled(trl("Disable"));

            /**
             * Delegates to the LocalizableString extension, so the result depends on the language
             * of the I18n that is passed in.
             */
            fun localize(i18n: I18n) = string.localize(i18n)
        }

        // Of the four states, only Failure carries data: a localizable message for the error.
        sealed class ConnectionStatus {
            data object NotChecked: ConnectionStatus()
            data object Connecting: ConnectionStatus()
            data object Valid: ConnectionStatus()
            data class Failure(val message: LocalizableString): ConnectionStatus()
        }
    }

    data class Plugins(
        val autoUpdater: LockableValue<Boolean>?,
    )

    /**
     * The logging level and the HTTP verbosity are each paired with a list of available choices.
     * Most of the other options are nullable.
     */
    data class Advanced(
        val showInstalledBuild: Boolean?,
        val allowPatches: Boolean?,
        val submitExceptionsAutomatically: Boolean?,
        val additionalHeaderName: String?,
        val additionalHeaderValue: String?,
        val loggingLevel: Level,
        val availableLoggingLevels: List<Level>,
        val graphicsApi: GraphicsApi?,
        val httpLoggingVerbosity: HttpLoggingVerbosity,
        val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity>,
        val userSelectedSshExecutable: SshExecutable?,
        val sshExecutableLocations: List<SshExecutable>?,
        val sshDynamicForwardingPortRange: PortRange?,
        val daemonHealthReporting: LockableValue<Boolean>?,
        val daemonSshClient: Boolean?,
    )

    /**
     * mcpHub, mcpKitchenSink, newUI and mcpStationConnect are non-null. mcpStationConnect is an
     * Int rather than a Boolean. All the other internal options may be null.
     */
    data class Internal(
        val welcome: Boolean?,
        val showHiddenTools: Boolean?,
        val academyTab: Boolean?,
        val mcpHub: Boolean,
        val mcpStationConnect: Int,
        val mcpKitchenSink: Boolean,
        val authServiceUrl: String?,
        val browserIntegration: Boolean?,
        val isStatisticsEnabled: Boolean?,
        val frameFreezeDetectEnabled: Boolean?,
        val additionalLatency: Duration?,
        val showBandwidthUsage: Boolean?,
        val logTransportMetrics: Boolean?,
        val newUI: Boolean,
        val newEnvironmentFormBusyExtensionTime: Duration?,
        val stagingAsFeedSourceAllowed: Boolean?,
        val toolFeedSource: ToolFeedSource?,
        val toolFeedPath: String?,
        val toolFeedUrl: String?,
        val advancedIDEDirectoryManagementEnabled: Boolean?,
        val enableLicenseUI: Boolean?,
        val useModernClientConnectionFlow: Boolean?,
        val useSymmetricalAnimatedBorderStyle: Boolean?,
        val highlightRecompositions: Boolean?,
        val pluginsSource: MarketplaceInstance?,
        val enableJbidesRdIntegration: Boolean?,
        val detectToolsFreezes: Boolean?,
    )
}
