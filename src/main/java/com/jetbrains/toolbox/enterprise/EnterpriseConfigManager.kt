package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the enterprise config of this machine: the admin-level config file, else the user-level
 * one; null when the machine belongs to no organization.
 */
interface EnterpriseConfigManager {
  val config: StateFlow<EnterpriseConfig?>

  /**
   * Follows changes of the admin and user config files.
   */
  fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher)

  /**
   * Makes [newConfig] the user-level config, unless an admin-level config is in use.
   */
  suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion)

  /**
   * Removes the user-level config, unless an admin-level config is in use.
   */
  suspend fun leaveOrganization()
}

/**
 * A null config and an unset hook both give null.
 */
val EnterpriseConfig?.settingsChangedHook: String?
  get() = this?.hooks?.settingsChanged

fun EnterpriseConfig?.isAdminLevelConfig(): Boolean = this?.isAdminLevel ?: false

val EnterpriseConfig?.isOverriddenAuth: Boolean
  get() = this?.machineConfig?.overriddenAuthorization != null

/**
 * True for any present config, whatever its admin level.
 */
val EnterpriseConfigManager.isConnected: StateFlow<Boolean>
  get() = config.mapState { it != null }
