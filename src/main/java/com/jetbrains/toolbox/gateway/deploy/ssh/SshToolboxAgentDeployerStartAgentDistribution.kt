/*
 * Fetches the JRE-less agent distribution for one OS and architecture, and pairs the result with
 * the OS and architecture it was requested for, so callers can match results to inputs.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo

internal suspend fun SshToolboxAgentDeployer.resolveStartAgentDistribution(osType: OS, arch: Arch): Pair<Pair<OS, Arch>, DistributionInfo?> {
  val distribution = agentDistributionProvider.getAgentDistribution(osType, arch, jreIncluded = false)

  return osType to arch to distribution
}
