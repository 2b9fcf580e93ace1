/*
 * Pairs a machine config with its source path, an admin-level flag and hooks, which default to
 * EMPTY.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import okio.Path

data class EnterpriseConfig(
  val machineConfig: TbeMachineConfig,
  val isAdminLevel: Boolean,
  val configPath: Path,
  val hooks: EnterpriseHooks = EnterpriseHooks.EMPTY
)
