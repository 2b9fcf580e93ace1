/*
 * Adapts the tool build query to a remote service by converting the rule set into a list of DTOs,
 * calling the service, and mapping each returned descriptor DTO back into a domain descriptor. All
 * three query methods use the same two helpers below. A rule that is neither a build-number nor a
 * product-code rule throws IllegalArgumentException during conversion, before any service call is
 * made.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BuildNumberRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ProductCodeRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor

/**
 * The agent's build query: the rules go to the remote side as DTOs, its builds come back.
 */
class RemoteIntellijToolBuildQuery(private val service: IntellijToolBuildQueryService) : IntellijToolBuildQuery {
    /**
     * The set becomes a list in its iteration order. Results keep the order the service returns
     * them in, with one descriptor per DTO.
     */
    override suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> =
        service.findAvailableTools(rules.map { it.toDto() }).map { it.toUniversalIdeaToolBuildDescriptor() }

    /**
     * Because map runs eagerly, an unsupported rule fails here before the service is called, so no
     * partial request is sent.
     */
    override suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> =
        service.findInstalledTools(rules.map { it.toDto() }).map { it.toUniversalIdeaToolBuildDescriptor() }

    /**
     * A null answer from the service stays null through the safe call, so "no matching build"
     * reaches the caller unchanged.
     */
    override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? =
        service.findLatestAvailableTool(rules.map { it.toDto() })?.toUniversalIdeaToolBuildDescriptor()
}

/**
 * Only BuildNumberRule and ProductCodeRule have a DTO; another rule type cannot be sent.
 */
internal fun ToolSearchRule.toDto(): ToolSearchRuleDto =
    when (this) {
        is BuildNumberRule -> BuildNumberRuleDto(pattern = pattern, componentIndex = componentIndex)
        is ProductCodeRule -> ProductCodeRuleDto(pattern = pattern)
        else -> throw IllegalArgumentException("No DTO for the tool search rule $this")
    }

/**
 * Copies the four fields one to one, with no checks or defaults.
 */
internal fun UniversalIntellijToolBuildDescriptorDto.toUniversalIdeaToolBuildDescriptor(): UniversalIntellijToolBuildDescriptor =
    UniversalIntellijToolBuildDescriptor(
        toolId = toolId,
        productCode = productCode,
        versionName = versionName,
        buildNumber = buildNumber
    )
