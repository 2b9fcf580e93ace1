/*
 * Resolves start-agent distributions for several OS and architecture pairs at once, with one async
 * child per pair inside coroutineScope. awaitAll returns results in input order, and any failure
 * cancels the remaining lookups and is rethrown.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SshToolboxAgentDeployer.startAgentDistributions(osArchPairs: List<Pair<OS, Arch>>): List<Pair<Pair<OS, Arch>, DistributionInfo?>> = coroutineScope {
  osArchPairs.map { (osType, arch) ->
    async {
      resolveStartAgentDistribution(osType, arch)
    }
  }.awaitAll()
}
