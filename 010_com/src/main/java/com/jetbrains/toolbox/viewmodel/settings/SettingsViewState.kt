/*
 * Describes the settings screen as one immutable value: a top-level state holding a title, an
 * optional app version and seven optional sections, each a nested type of plain fields. Because
 * every type is a data class, data object or enum, two states with equal field values compare
 * equal, and a changed state is made by copying with new fields rather than by mutation. Every
 * section is nullable, so a state may carry any subset of them. Account status is a sealed
 * interface, so a when over it can be checked for exhaustiveness.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.Level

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

    data class Accounts(
        val jetBrainsAccount: JetBrainsAccount,
        val enterprise: Enterprise?,
    )

    /**
     * Sealed, so the four members below are the only implementations; LoggedIn alone carries user
     * data, and the other three are singletons.
     */
    sealed interface JetBrainsAccount {
        data object LoggedOut : JetBrainsAccount
        data object LoggingIn : JetBrainsAccount
        /**
         * allEmails holds every address in one String rather than a list.
         */
        data class LoggedIn(val id: String, val fullName: String, val email: String, val allEmails: String) : JetBrainsAccount
        data object Troubleshooting : JetBrainsAccount
    }

    data class Enterprise(
        val account: Account?,
        val companyLogoUrl: String?,
        val companyName: String,
        val tbeServerUrl: String,
        val showLeaveButton: Boolean,
    ) {
        /**
         * email is nullable here, unlike in JetBrainsAccount.LoggedIn, so code reading it must
         * handle its absence.
         */
        data class Account(val id: String, val fullName: String, val email: String?)
    }

    data class Appearance(
        val updateQuality: ApplicationQuality,
        val supportedLanguages: List<UILanguage>,
        val language: UILanguage,
        val localizeTools: Boolean,
        val availableThemes: List<Theme>,
        val theme: Theme,
        val autostart: Boolean,
        val startMenuShortcut: Boolean?,
        val updateAppAutomatically: LockableValue<Boolean>,
        val anonymousStatistics: LockableValue<Boolean>,
        val hotkey: String?,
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
    )

    /**
     * Keeps the current path next to its default, so a consumer can compare the two or restore the
     * default without another lookup.
     */
    data class Location(val value: String, val defaultValue: String)

    data class DiskUsage(
        val cleaningDownloadCache: Boolean,
        val removingPreviousVersions: Boolean,
        val hasLeftovers: Boolean,
        val leftoversSize: FileSize,
        val downloadCacheSize: FileSize,
        val isDownloadCacheEmpty: Boolean,
        val backupsSize: FileSize,
    )

    /**
     * port is a String like host, so text is stored as-is and no numeric parsing happens here;
     * username and password may be null while host and port may not.
     */
    data class Proxy(
        val enabled: Boolean,
        val availableTypes: List<Type>,
        val type: Type,
        val configurationUrl: String,
        val host: String,
        val port: String,
        val username: String?,
        val password: String?,
        val systemProxySettingsAvailable: Boolean,
    ) {
        // The label is private, so callers get text only through localize, which resolves it
        // against the I18n they pass; the same constant can yield different text per language.
        enum class Type(private val string: LocalizableString) {
            SYSTEM(trl("Use system settings")),
            AUTOMATIC(trl("Automatic")),
            HTTP(trl("HTTP")),
            SOCKS(trl("SOCKS")),
            ;

            fun localize(i18n: I18n): String = string.localize(i18n)
        }
    }

    /**
     * The available lists for logging levels and HTTP verbosity travel beside the selected value;
     * loggingLevel may be null while httpLoggingVerbosity may not.
     */
    data class Advanced(
        val showInstalledBuild: Boolean?,
        val allowPatches: Boolean,
        val submitExceptionsAutomatically: Boolean?,
        val additionalHeaderName: String?,
        val additionalHeaderValue: String?,
        val loggingLevel: Level?,
        val availableLoggingLevels: List<Level>,
        val graphicsApi: GraphicsApi?,
        val httpLoggingVerbosity: HttpLoggingVerbosity,
        val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity>,
    )

    /**
     * Every field is a nullable Boolean, so each has three states: true, false or null.
     */
    data class Internal(
        val windowMode: Boolean?,
        val useStaging: Boolean?,
        val gateway: Boolean?,
        val showHiddenTools: Boolean?,
        val browserIntegration: Boolean?,
        val isStatisticsEnabled: Boolean?,
    )
}
