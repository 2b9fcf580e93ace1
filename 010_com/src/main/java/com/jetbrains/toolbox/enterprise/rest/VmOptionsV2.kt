package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import kotlinx.serialization.Serializable

/**
 * The VM options the server sets for a tool.
 */
@Serializable
data class VmOptionsV2(
  val enterpriseVmOptions: List<EnterpriseVmOption> = emptyList(),
)
