/*
 * Defines fixed sets of labels as enums nested in one internal object. Every enum except Account
 * overrides toString, so the text a constant produces comes from the toSpaceCase() helper and not
 * from its declared name. UISelectedItem makes one literal exception. State adds a factory that
 * turns a boolean into a constant.
 */
package com.jetbrains.toolbox.fus

internal object FusEnums {
  /**
   * Account has no toString override, so its constants render by their declared names exactly,
   * including the mixed case of Space.
   */
  internal enum class Account {
    JBA,
    TBE,
    Space,
  }

  internal enum class LoginMethod {
    URL,
    TOKEN,
    ;

    /**
     * The string form goes through toSpaceCase(). The same override appears in every enum below,
     * so the emitted text depends on that helper.
     */
    override fun toString(): String = toSpaceCase()
  }

  internal enum class KeychainBackend {
    KWallet,
    LibSecret,
    Fallback,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class State {
    ENABLED,
    DISABLED,
    ;

    override fun toString(): String = toSpaceCase()

    companion object {
      // Maps a boolean to a state: of(true) gives ENABLED and of(false) gives DISABLED, and each
      // is then printed through the override above.
      fun of(flag: Boolean): State = if (flag) ENABLED else DISABLED
    }
  }

  internal enum class ToolboxSettingsField {
    AUTOUPDATE_TOOLBOX,
    AUTOUPDATE_ALL_TOOLS,
    START_MENU_SHORTCUT_ALL_TOOLS,
    GLOBAL_HOTKEY,
    ROLLBACK,
    AUTORUN,
    START_MENU_SHORTCUT,
    SHELL_SCRIPTS,
    CUSTOM_LOCATION,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class ToolSettingsField {
    CUSTOM_SETTINGS_DIRECTORIES,
    RENAME_USAGES,
    EAP_ENABLED,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class Uptime {
    LESS_THAN_MINUTE,
    LESS_THAN_TEN_MINUTES,
    LESS_THAN_SIX_HOURS,
    LESS_THAN_DAY,
    LESS_THAN_WEEK,
    MORE_THAN_WEEK,
    ;

    override fun toString(): String = toSpaceCase()

    /**
     * The companion is empty but still gives Uptime.Companion as a receiver that extension
     * functions can target.
     */
    companion object
  }

  internal enum class UIAction {
    ACTION,
    ADD,
    CANCEL,
    CHANGE_LANGUAGE,
    CLOSE,
    DELETE,
    EXPAND_SECTION,
    INSTALL,
    INSTALL_ONE_MORE_INSTANCE,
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
    UPDATE_ALL,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class UIGenerator {
    MOUSE,
    KEYBOARD,
    HOTKEY,
    USER_INPUT,
    WINDOW_ACTIVATION,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class UISource {
    TOOL_TAB,
    TOOL_SETTINGS,
    TOOLBOX_SETTINGS,
    HEADER,
    TOOL_OVERVIEW,
    TOOL_VERSIONS,
    OTHER_VERSIONS,
    SERVICE_TAB,
    SERVICE_OVERVIEW,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class UITab {
    OVERVIEW,
    VERSIONS,
    SETTINGS,
    ABOUT,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class UISelectedItem {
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
    OTHER_VERSIONS,
    REMOVE,
    WHATS_NEW,
    DOWNLOAD_LOCAL,
    ;

    /**
     * WHATS_NEW returns the fixed text "what's new", with an apostrophe. Every other constant goes
     * through toSpaceCase().
     */
    override fun toString(): String = if (this == WHATS_NEW) "what's new" else toSpaceCase()
  }

  internal enum class NotificationType {
    CLOSE_IDES_PROMPT,
    COMPATIBILITY_ISSUES_NOTIFICATION,
    EDIT_PROXY_SETTINGS_PROMPT,
    PROGRESS_ERROR_PROMPT,
    UNINSTALL_CONFIRMATION,
    UNINSTALL_FEEDBACK_PROMPT,
    UNTRUSTED_CERTIFICATE_PROMPT,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class ToolType {
    INSTALLED,
    MANUALLY_INSTALLED,
    CHILD_INSTALLED,
    ;

    override fun toString(): String = toSpaceCase()
  }

  internal enum class SelfSettingsSection {
    CONFIGURATION,
    TOOLS,
    PROXY,
    ADVANCED,
    INTERNAL,
    ;

    override fun toString(): String = toSpaceCase()
  }
}
