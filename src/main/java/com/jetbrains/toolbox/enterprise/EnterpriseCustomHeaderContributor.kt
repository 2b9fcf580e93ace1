package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.CustomHeaderSource

/**
 * The headers the organization's machine config adds to every request; none while this machine
 * belongs to no organization.
 */
class EnterpriseCustomHeaderContributor(private val enterpriseConfigManager: EnterpriseConfigManager) : CustomHeaderContributor {
  override val source: CustomHeaderSource = CustomHeaderSource.ENTERPRISE

  override fun customHeaders(): Map<String, String> =
    enterpriseConfigManager.config.value?.machineConfig?.additionalHeaders ?: emptyMap()
}
