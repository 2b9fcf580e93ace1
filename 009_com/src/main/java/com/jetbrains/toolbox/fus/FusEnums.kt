/*
 * Collects fixed value sets as 17 nested enums: accounts, login methods, keychain backends, on/off
 * state, settings fields, uptime buckets, UI actions, sources, tabs and items, notification types,
 * tool types and migration outcomes. Every enum except Account overrides toString to return
 * toSpaceCase(), so the text a value yields comes from that helper, not from its declared name.
 * Account keeps Kotlin's default toString, which is the name itself.
 */
package com.jetbrains.toolbox.fus

object FusEnums {
  /**
   * With no toString override, these values print exactly as declared, mixed case included: JBA,
   * TBE, Space.
   */
  enum class Account {
    JBA,
    TBE,
    Space
  }

  enum class LoginMethod {
    URL,
    TOKEN;

    override fun toString() = this.toSpaceCase()
  }

  enum class KeychainBackend {
    KWallet,
    LibSecret,
    Fallback;

    override fun toString() = this.toSpaceCase()
  }

  enum class State {
    ENABLED,
    DISABLED;

    override fun toString() = this.toSpaceCase()

    companion object {
      // Maps true to ENABLED and false to DISABLED, so a Boolean setting can be passed straight
      // in.
      fun of(value: Boolean) = if (value) ENABLED else DISABLED
    }
  }

  enum class ToolboxSettingsField {
    AUTOUPDATE_TOOLBOX,
    AUTOUPDATE_ALL_TOOLS,
    GLOBAL_HOTKEY,
    ROLLBACK,
    AUTORUN,
    SHELL_SCRIPTS,
    CUSTOM_LOCATION;

    override fun toString() = this.toSpaceCase()
  }

  enum class ToolSettingsField {
    CUSTOM_SETTINGS_DIRECTORIES,
    RENAME_USAGES,
    EAP_ENABLED;

    override fun toString() = this.toSpaceCase()
  }

  /**
   * Buckets are declared from shortest to longest, so ordinal order matches duration order.
   */
  enum class Uptime {
    LESS_THAN_MINUTE,
    LESS_THAN_TEN_MINUTES,
    LESS_THAN_SIX_HOURS,
    LESS_THAN_DAY,
    LESS_THAN_WEEK,
    MORE_THAN_WEEK;

    override fun toString() = this.toSpaceCase()

    companion object
  }

  enum class UIAction {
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
    UPDATE_ALL;

    override fun toString() = this.toSpaceCase()
  }

  enum class UIGenerator {
    MOUSE,
    KEYBOARD,
    HOTKEY,
    USER_INPUT,
    WINDOW_ACTIVATION;

    override fun toString() = this.toSpaceCase()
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
    SERVICE_OVERVIEW;

    override fun toString() = this.toSpaceCase()
  }

  enum class UITab {
    OVERVIEW,
    VERSIONS,
    SETTINGS,
    ABOUT;

    override fun toString() = this.toSpaceCase()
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
    OTHER_VERSIONS,
    REMOVE,
    WHATS_NEW;

    /**
     * WHATS_NEW returns the literal "what's new", with its apostrophe; every other constant goes
     * through toSpaceCase().
     */
    override fun toString() = if (this == WHATS_NEW) "what's new" else this.toSpaceCase()
  }

  enum class NotificationType {
    CLOSE_IDES_PROMPT,
    COMPATIBILITY_ISSUES_NOTIFICATION,
    EDIT_PROXY_SETTINGS_PROMPT,
    PROGRESS_ERROR_PROMPT,
    UNINSTALL_CONFIRMATION,
    UNINSTALL_FEEDBACK_PROMPT,
    UNTRUSTED_CERTIFICATE_PROMPT;

    override fun toString() = this.toSpaceCase()
  }

  enum class ToolType {
    INSTALLED,
    MANUALLY_INSTALLED,
    CHILD_INSTALLED;

    override fun toString() = this.toSpaceCase()
  }

  enum class SelfSettingsSection {
    CONFIGURATION,
    TOOLS,
    PROXY,
    INTERNAL;

    override fun toString() = this.toSpaceCase()
  }

  enum class MigrationResult {
    SUCCEEDED,
    FAILED,
    SKIPPED;

    override fun toString() = this.toSpaceCase()
  }

  enum class MigrationFailureReason {
    TOOL_RUNNING,
    TOOL_DIRECTORY_BLOCKED,
    CANNOT_CREATE_DIRECTORY,
    CANNOT_MOVE_FILES,
    OTHER;

    override fun toString() = this.toSpaceCase()
  }
}
