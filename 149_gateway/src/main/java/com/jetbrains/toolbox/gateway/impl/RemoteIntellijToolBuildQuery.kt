package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BuildNumberRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ProductCodeRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor

/**
 * The when has no else branch, so it only compiles while BuildNumberRule and ProductCodeRule are
 * the only subtypes; a new rule type stops the build until it gets a DTO here.
 */
internal fun ToolSearchRule.toDto(): ToolSearchRuleDto =
    when (this) {
        is BuildNumberRule -> BuildNumberRuleDto(pattern = pattern, componentIndex = componentIndex)
        is ProductCodeRule -> ProductCodeRuleDto(pattern = pattern)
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
