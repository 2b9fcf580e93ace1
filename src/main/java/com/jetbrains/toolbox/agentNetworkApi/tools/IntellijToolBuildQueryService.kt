/*
 * RPC contract that takes a list of search rules and answers with build descriptors from the
 * remote side.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import kotlinx.rpc.annotations.Rpc

/**
 * Finds IntelliJ builds on the remote side that match search rules.
 */
@Rpc
interface IntellijToolBuildQueryService {
  /**
   * Builds that can be installed and match the rules.
   */
  suspend fun findAvailableTools(rules: List<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto>

  /**
   * Builds already installed that match the rules.
   */
  suspend fun findInstalledTools(rules: List<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto>

  /**
   * A single available build, or null.
   */
  suspend fun findLatestAvailableTool(rules: List<ToolSearchRuleDto>): UniversalIntellijToolBuildDescriptorDto?
}
