package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface to configure and apply enterprise policies.
 */
interface EnterpriseConfigManager : CoroutineScope {
  /**
   * Flow of the active enterprise config.
   */
  val solidConfig: StateFlow<TbeMachineConfig>

  /**
   * Path to the configuration that the manager works with, if any
   */
  val configPath: File?

  /**
   * Whether admin-level config exists
   */
  val hasAdminLevelConfig: Boolean

  /**
   * Accepts a new config suggested by an enterprise invitation link
   */
  suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion)

  /**
   * Leaves the organization
   */
  suspend fun leaveOrganization()
}
