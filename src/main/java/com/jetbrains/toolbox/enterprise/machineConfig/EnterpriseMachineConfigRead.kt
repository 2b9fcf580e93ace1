/*
 * Bundles a TbeMachineConfig and its EnterpriseHooks into one value compared field by field.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.enterprise.EnterpriseHooks

data class EnterpriseMachineConfigRead(
  val machineConfig: TbeMachineConfig,
  val hooks: EnterpriseHooks,
)
