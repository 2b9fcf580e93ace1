/*
 * Holds one channel's settings as a serializable record and prints itself as JSON.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without SerialName keep their Kotlin names; the deprecated private history value is still
 * written and read under the active-application key.
 */
@Serializable
data class ChannelSettings2(
  var info: SearchFilters = SearchFilters(),
  @SerialName("install_automatically") var installAutomatically: Boolean = false,
  @SerialName("custom_name") var customName: String? = null,
  @SerialName("shell_script_name") val shellScriptName: String? = null,
  @SerialName("run_as_administrator") val runAsAdministrator: Boolean = false,
  var steps: MutableList<AccessToken> = mutableListOf(),
  @SerialName("after_install") val afterInstall: MutableMap<String, ToggleConfig> = mutableMapOf(),
  @SerialName("before_uninstall") val beforeUninstall: MutableMap<String, ToggleConfig> = mutableMapOf(),
  var launcher: SettingsValue? = null,
  @Deprecated("Use history tracker")
  @SerialName("active-application") private var history: StringList? = null
) {
  /**
   * Uses the shared ToolboxSettings.json() setup, so printed text follows that serializer's format
   * instead of the default data class output.
   */
  override fun toString(): String = ToolboxSettings.json().encodeToString(ChannelSettings2.serializer(), this)
}
