/*
 * Defines the fixed value sets that event fields can carry, as enums nested in one object. Most of
 * these enums override toString to return toSpaceCase() of the entry, so their reported text comes
 * from that helper rather than the declared name. Enums without the override keep Kotlin's default
 * name: Account, StepName, StepStatus, the RemoteDev enums and the one-line enums near the end. A
 * few companion objects turn other values into an entry. State takes a Boolean, OSType and
 * CpuArchitectureType take platform types, and the two main-window range enums take a pixel size.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os

/**
 * Entries mix PascalCase (Hidden, KWallet, LibSecret) with upper snake case, so the enum-entry
 * naming inspection is suppressed for the whole object.
 */
@Suppress("EnumEntryName")
object FusEnums {
    enum class SidebarState {
        Hidden,
        Compact,
        Full;

        /**
         * The text this yields is whatever toSpaceCase() makes of the entry; the same override
         * recurs in most enums below.
         */
        override fun toString(): String = this.toSpaceCase()

    }

    /**
     * No toString override, so entries render as their declared names, for example JBA or Space.
     */
    enum class Account {
        JBA,
        TBE,
        Space
    }

    enum class LoginMethod {
        URL,
        TOKEN;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class KeychainBackend {
        KWallet,
        LibSecret,
        Fallback;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class State {
        ENABLED,
        DISABLED;

        override fun toString(): String = this.toSpaceCase()

        companion object {
            // true maps to ENABLED and false to DISABLED; there is no third value for an unknown
            // or unset state.
            fun of(b: Boolean) = if (b) ENABLED else DISABLED
        }
    }

    enum class ToolboxSettingsField {
        AUTOUPDATE_TOOLBOX,
        AUTOUPDATE_ALL_TOOLS,
        START_MENU_SHORTCUT_ALL_TOOLS,
        GLOBAL_HOTKEY,
        ROLLBACK,
        AUTORUN,
        START_MENU_SHORTCUT,
        SHELL_SCRIPTS,
        CUSTOM_LOCATION,
        USE_BACKGROUND_EFFECTS,
        MULTIWINDOW_MODE;

        override fun toString(): String = this.toSpaceCase()

    }

    enum class ToolSettingsField {
        CUSTOM_SETTINGS_DIRECTORIES,
        RENAME_USAGES,
        EAP_ENABLED,
        RUN_AS_ADMIN,
        RUN_IN_SPLIT_MODE;

        override fun toString(): String = this.toSpaceCase()

    }

    enum class Uptime {
        LESS_THAN_MINUTE,
        LESS_THAN_TEN_MINUTES,
        LESS_THAN_SIX_HOURS,
        LESS_THAN_DAY,
        LESS_THAN_WEEK,
        MORE_THAN_WEEK;

        override fun toString(): String = this.toSpaceCase()

        companion object {
        }
    }

    enum class UIAction {
        ACTION,
        ADD,
        CANCEL,
        CHANGE_LANGUAGE,
        CHANGE_REGION,
        CLOSE,
        DELETE,
        EXPAND_SECTION,
        INSTALL,
        INSTALL_ONE_MORE_INSTANCE,
        INSTALL_AN_UNMANAGED_INSTANCE,
        LAUNCH,
        LOG,
        LOGIN,
        LOGOUT,
        OK,
        OPEN,
        REGISTER,
        REMOVE,
        REORDER,
        RESTART,
        SEARCH,
        SEARCH_ACTIVATION,
        SHOW,
        SKIP,
        SWITCH,
        TROUBLESHOOT,
        UNINSTALL,
        UPDATE,
        UPDATE_ALL;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class UIGenerator {
        MOUSE,
        KEYBOARD,
        HOTKEY,
        USER_INPUT,
        WINDOW_ACTIVATION;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class UISource {
        TOOL_TAB,
        TOOL_SETTINGS,
        TOOLBOX_SETTINGS,
        HEADER,
        TOOL_OVERVIEW,
        TOOL_VERSIONS,
        OTHER_VERSIONS,
        SERVICE_TAB,
        SERVICE_OVERVIEW,
        REMOTE_PROVIDER_VIEW,
        REMOTE_ENVIRONMENT_VIEW;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class UITab {
        OVERVIEW,
        VERSIONS,
        SETTINGS,
        ABOUT,
        GENERAL,
        ACCOUNT,
        HELP,
        INTERNAL;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class UISelectedItem {
        ROLLBACK,
        INSTALL_SKIPPED,
        SETTINGS,
        UNINSTALL,
        SHOW,
        UPDATE,
        SKIP_UPDATE,
        DOWNGRADE,
        CONFIGURE_RESHARPER,
        SHUTDOWN,
        FORCE_SHUTDOWN,
        OTHER_VERSIONS,
        RUN_AS_ADMIN,
        RUN_AS_USER,
        RUN_IN_REGULAR_MODE,
        RUN_IN_SPLIT_MODE,
        REMOVE,
        WHATS_NEW,
        DOWNLOAD_LOCAL,
        INSTALL_AN_UNMANAGED_INSTANCE;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class NotificationType {
        CLOSE_IDES_PROMPT,
        COMPATIBILITY_ISSUES_NOTIFICATION,
        EDIT_PROXY_SETTINGS_PROMPT,
        PROGRESS_ERROR_PROMPT,
        UNINSTALL_CONFIRMATION,
        UNINSTALL_FEEDBACK_PROMPT,
        UNTRUSTED_CERTIFICATE_PROMPT,
        PLUGIN_INSTALL_VIA_LINK;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class ToolType {
        INSTALLED,
        MANUALLY_INSTALLED,
        CHILD_INSTALLED;

        override fun toString(): String = this.toSpaceCase()
    }

    /**
     * StepName and StepStatus have no override and report as their plain upper-case names.
     */
    enum class StepName {
        CHECK_UPDATES,
        IDES_CONFIGURATOR,
        IDES_PLUGINS_UPDATE,
        TOOL_DOWNLOAD,
        PATCH_DOWNLOAD
    }

    enum class StepStatus {
        SUCCESS,
        FAILED,
        CANCELLED
    }

    enum class SelfSettingsSection {
        CONFIGURATION,
        TOOLS,
        PROXY,
        ADVANCED,
        INTERNAL;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class EducationalToolInstallation {
        FOUND,
        INSTALLED,
        FAILED_TO_INSTALL;

        override fun toString(): String = this.toSpaceCase()
    }

    /**
     * The RemoteDev enums below also keep the default toString.
     */
    enum class RemoteDevConnectionType {
        UNKNOWN,
        SSH,
        HOST_ACCESS,
        AGENT_CONNECTION
    }

    enum class RemoteDevDisconnectionCause {
        USER,
        USER_RECONNECT,
        PLUGIN,
        IDLE,
        ERROR
    }

    /**
     * Blank lines group the entries: generic outcomes first, then network and SSH failures, then
     * agent-side failures.
     */
    enum class RemoteDevEnvironmentConnectionError {
        UNSPECIFIED,
        CANCELLED,

        CONNECTION_REFUSED,
        CONNECTION_TIMEOUT,
        HOST_UNREACHABLE,
        UNRESOLVED_HOSTNAME,
        TIMEOUT,
        NO_DISK_SPACE,
        SSH_AUTH_ISSUE,
        SSH_GENERIC_ISSUE,
        SSH_TOO_WIDE_PERMISSIONS,
        SSH_INACCESSIBLE_FILE,
        SSH_HOST_KEY_VERIFICATION_FAILED,
        SSH_AGENT_CONFLICT,

        AGENT_UPLOAD_ISSUE,
        AGENT_UNTAR_ISSUE,
        AGENT_DOWNLOAD_ISSUE,
        AGENT_LAUNCH_ISSUE,
        AGENT_SELF_CHECK_FAILED,
        INCOMPATIBLE_AGENT,
        AGENT_ISSUE,
        JAVA_MISSING
    }

    enum class OSType {
        WINDOWS,
        LINUX,
        MAC;
        companion object {
            /**
             * A when used as an expression must be exhaustive, so each Os value needs a branch
             * here; a new Os value stops this from compiling until it is mapped.
             */
            fun of(type: Os) = when (type) {
                Os.Windows -> WINDOWS
                Os.Linux -> LINUX
                Os.Mac -> MAC
            }
        }
    }

    enum class CpuArchitectureType {
        ARM64,
        X86_64;
        companion object {
            /**
             * Exhaustive like OSType.of: a CpuArch value with no branch here stops the code from
             * compiling.
             */
            fun of(cpuArch: CpuArch) = when (cpuArch) {
                CpuArch.ARM64 -> ARM64
                CpuArch.X86_64 -> X86_64
            }
        }
    }

    enum class ReportedWindow {
        MAIN_WINDOW,
        WIDGET,
        QUICK_ACCESS,
        AI_CHAT;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class TrayIconActions {
        SINGLE_CLICK,
        CONTEXT_OPEN_APP,
        CONTEXT_OPEN_WIDGET,
        CONTEXT_OPEN_QUICK_ACCESS,
        CONTEXT_OPEN_SETTINGS,
        CONTEXT_QUIT;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class GlobalShortcutActions {
        SHOW_WIDGET,
        SHOW_QUICK_ACCESS;

        override fun toString(): String = this.toSpaceCase()
    }

    /**
     * Entries run from smallest to largest height, matching the thresholds in of().
     */
    enum class MainWindowHeightRange {
        XS,
        S,
        M,
        L,
        XL;

        override fun toString(): String = this.toSpaceCase()

        companion object {
            // Thresholds are tested from largest down and the first match wins, so each bucket is
            // a half-open range. For example, 700 fails 950 and 750 but passes 650, giving M.
            // Anything below 450, including values under 324, zero and negatives, lands in XS, so
            // the 324 branch and else return the same entry.
            fun of(heightPx: Int): MainWindowHeightRange {
                return when {
                    heightPx >= 950 -> XL

                    heightPx >= 750 -> L

                    heightPx >= 650 -> M

                    heightPx >= 450 -> S

                    heightPx >= 324 -> XS

                    else -> XS
                }
            }
        }
    }

    enum class MainWindowWidthRange {
        /**
         * Entries are ordered by increasing width: the narrow ones are named after sidebar
         * layouts, then the generic sizes M to XL.
         */
        HIDDEN_SIDEBAR,
        COMPACT_SIDEBAR,
        TRUNCATED_SIDEBAR,
        S_FULL_SIDEBAR,
        M,
        L,
        XL;

        override fun toString(): String = this.toSpaceCase()

        companion object {
            // Uses the same top-down first-match scheme as the height ranges. For example, 600
            // fails 1050, 850, 750 and 640 but passes 560, giving TRUNCATED_SIDEBAR. Every width
            // under 496, including those below 440, zero or negative, maps to HIDDEN_SIDEBAR.
            fun of(widthPx: Int): MainWindowWidthRange {
                return when {
                    widthPx >= 1050 -> XL

                    widthPx >= 850 -> L

                    widthPx >= 750 -> M

                    widthPx >= 640 -> S_FULL_SIDEBAR

                    widthPx >= 560 -> TRUNCATED_SIDEBAR

                    widthPx >= 496 -> COMPACT_SIDEBAR

                    widthPx >= 440 -> HIDDEN_SIDEBAR

                    else -> HIDDEN_SIDEBAR
                }
            }
        }
    }

    enum class MainMenuItems {
        JB_ANONYMOUS_ACCOUNT,
        JB_AUTHENTICATING_ACCOUNT,
        JB_ACCOUNT,
        ENTERPRISE_AUTHENTICATING_ACCOUNT,
        ENTERPRISE_ACCOUNT,
        ENTERPRISE_EXPIRED_ACCOUNT,
        CHECK_FOR_UPDATES,
        DOWNLOAD_UPDATE,
        DOWNLOADING_UPDATE,
        UPDATING,
        RESTART_TO_COMPLETE_UPDATE,
        OPEN_ACCOUNT_IN_SETTINGS,
        OPEN_HELP_IN_SETTINGS,
        OPEN_SETTINGS,
        QUIT;

        override fun toString(): String = this.toSpaceCase()
    }

    enum class MainMenuActions {
        CLICK,
        CREATE_ACCOUNT,
        LOG_IN,
        OPEN_JBA_GUIDE_URL,
        TROUBLESHOOT,
        CANCEL_LOGIN,
        OPEN_ENTERPRISE_URL;

        override fun toString(): String = this.toSpaceCase()
    }

    /**
     * These one-line enums have no toString override and report their declared names.
     */
    enum class ToolActionStage { STARTED, FINISHED }

    enum class ToolActionResult { SUCCEEDED, FAILED, CANCELLED }

    /** How a tool update used patches: failed at download, verification or applying, succeeded, or none offered. */
    enum class PatchDetails { FAILED_DOWNLOAD, FAILED_VERIFICATION, FAILED_APPLY, SUCCEEDED, NO_PATCHES }

    enum class DaemonConnectionState { CONNECTED, DISCONNECTED }

    enum class DaemonLaunchResult { SUCCESS, UNRESPONSIVE, NON_ZERO, EXCEPTION }

    enum class DaemonLaunchSource { CURRENT_INSTALLED, BUNDLED }

    /** The primary script of the user's full name. */
    enum class NameScript { LATIN, CYRILLIC, CJK, ARABIC, HEBREW, OTHER, MIXED }

    /** Where an enterprise plugin download was requested from: the public marketplace or a custom repository. */
    enum class EnterprisePluginRequestSource { MARKETPLACE, CUSTOM_REPO }

    enum class PromotionCtaType { PRIMARY, SECONDARY }

    enum class PromotionEligibilityResult { ELIGIBLE, NOT_ELIGIBLE }

    /**
     * The trailing comma after the last entry is allowed by Kotlin and changes nothing.
     */
    enum class PromotionEligibilityReason {
        FLAG_FALSE,
        FLAG_MISSING,
        INVALID_RESPONSE,
        JCP_BASE_URL_FETCH_FAILED,
        NETWORK,
        NO_ENABLED_ORG,
        NO_JBA_ACCOUNT,
        ORGS_USER_INFO_FETCH_FAILED,
        SERVER_ERROR,
        TOKEN_EXCHANGE_FAILED,
        UNAUTHORIZED,
    }
}
