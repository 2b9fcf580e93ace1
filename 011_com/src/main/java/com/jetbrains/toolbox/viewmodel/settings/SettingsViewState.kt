/*
 * Immutable snapshot of everything a settings screen shows, grouped into nested data classes per
 * section: accounts, appearance, tools, proxy, advanced and internal options. Each section is
 * nullable on the root state, so a state can carry any subset of them. Multi-state pieces such as
 * the account login state and the proxy connection check are sealed types, so callers branch on
 * them with exhaustive `when` expressions. User-visible labels stay as LocalizableString until a
 * caller supplies an I18n instance.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import kotlin.time.Duration
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.Level

/**
 * Being a data class, two states with equal section values compare equal, and `copy` lets one
 * section change while the others are kept.
 */
data class SettingsViewState(
    val title: LocalizableString,
    val appVersion: AppVersionState?,
    val accounts: Accounts?,
    val appearance: Appearance?,
    val tools: Tools?,
    val proxy: Proxy?,
    val advanced: Advanced?,
    val internal: Internal?,
) {
    data class Accounts(val jetBrainsAccount: JetBrainsAccount, val enterprise: Enterprise?)

    /**
     * Sealed with exactly four cases, so an exhaustive `when` over it stops compiling if a case is
     * added until every branch handles it.
     */
    sealed interface JetBrainsAccount {
        data object LoggingIn : JetBrainsAccount
        data object LoggedOut : JetBrainsAccount
        /**
         * allEmails is one String rather than a list, unlike the single email next to it.
         */
        data class LoggedIn(
            val id: String,
            val fullName: String,
            val email: String,
            val allEmails: String
        ) : JetBrainsAccount

        data object Troubleshooting : JetBrainsAccount
    }

    /**
     * Only account and companyLogoUrl may be null here; companyName and tbeServerUrl must always
     * be supplied.
     */
    data class Enterprise(
        val account: Account?,
        val companyLogoUrl: String?,
        val companyName: String,
        val tbeServerUrl: String,
        val showLeaveButton: Boolean,
    ) {
        data class Account(
            val id: String,
            val fullName: String,
            val email: String?
        )
    }

    /**
     * Several options come as a list of choices paired with the current pick (supportedLanguages
     * with language, availableThemes with theme); this class does not itself check that the pick
     * appears in the list.
     */
    data class Appearance(
        val updateQuality: ApplicationQuality,
        val supportedLanguages: List<UILanguage>,
        val language: UILanguage,
        val region: UIRegion,
        val localizeTools: Boolean,
        val availableThemes: List<Theme>,
        val theme: Theme,
        val autostart: Boolean,
        val startMenuShortcut: Boolean?,
        val updateAppAutomatically: LockableValue<Boolean>,
        val anonymousStatistics: LockableValue<Boolean>,
        val hotkey: String?,
        val backgroundEffects: Boolean,
    )

    data class Tools(
        val updateAllAutomatically: LockableValue<Boolean>,
        val createStartMenuShortcuts: Boolean?,
        val createFileAssociations: Boolean?,
        val generateShellScripts: Boolean?,
        val instantRollback: Boolean,
        val diskUsage: DiskUsage,
        val installLocation: Location,
        val filePickerAvailable: Boolean,
        val shellLaunchersLocation: Location?,
        val hasFrontendTools: Boolean
    )

    /**
     * Keeps the current path beside its default as plain strings, so a caller can compare the two
     * or restore the default.
     */
    data class Location(val value: String, val defaultValue: String)

    /**
     * Sizes are FileSize values, while the in-progress flags and the isDownloadCacheEmpty flag are
     * separate booleans.
     */
    data class DiskUsage(
        val cleaningDownloadCache: Boolean,
        val removingPreviousVersions: Boolean,
        val hasLeftovers: Boolean,
        val leftoversSize: FileSize,
        val downloadCacheSize: FileSize,
        val isDownloadCacheEmpty: Boolean,
        val backupsSize: FileSize
    )

    /**
     * Port is held as a String, not a number, and username and password are nullable while host is
     * not.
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
        val status: ConnectionStatus
    ) {
        // Each constant keeps an untranslated label; localize passes the given I18n to it, so the
        // text follows whichever language is passed at call time. Declaration order fixes the
        // enum's ordinal and entries order.
        enum class Type(private val string: LocalizableString) {
            System(trl("System settings")),
            Automatic(trl("Automatic")),
            HTTP(trl("HTTP")),
            SOCKS(trl("SOCKS")),
            Disabled(trl("Disable"));

            fun localize(i18n: I18n): String {
                return string.localize(i18n)
            }
        }

        // Only Failure carries data, a localizable message; the other three are singletons
        // compared by identity.
        sealed class ConnectionStatus {
            data object NotChecked : ConnectionStatus()
            data object Connecting : ConnectionStatus()
            data object Valid : ConnectionStatus()
            data class Failure(val message: LocalizableString) : ConnectionStatus()
        }
    }

    data class Advanced(
        val showInstalledBuild: Boolean?,
        val allowPatches: Boolean,
        val submitExceptionsAutomatically: Boolean?,
        private val gateway: Boolean?,
        private val enableDevcontainersIntegration: Boolean?,
        val additionalHeaderName: String?,
        val additionalHeaderValue: String?,
        val loggingLevel: Level,
        val availableLoggingLevels: List<Level>,
        val graphicsApi: GraphicsApi?,
        val httpLoggingVerbosity: HttpLoggingVerbosity,
        val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity>
    )

    /**
     * Every field is nullable, including additionalLatency, which is a kotlin.time.Duration.
     */
    data class Internal(
        val windowMode: Boolean?,
        val useStaging: Boolean?,
        val welcome: Boolean?,
        val showHiddenTools: Boolean?,
        val browserIntegration: Boolean?,
        val isStatisticsEnabled: Boolean?,
        val frameFreezeDetectEnabled: Boolean?,
        val wideMode: Boolean?,
        val additionalLatency: Duration?,
        val showBandwidthUsage: Boolean?
    )
}
