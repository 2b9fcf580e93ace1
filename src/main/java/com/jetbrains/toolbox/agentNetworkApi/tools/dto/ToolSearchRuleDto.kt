package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * A rule that picks IntelliJ builds by product code or by a build number component.
 */
@Serializable
sealed interface ToolSearchRuleDto

@Serializable
data class ProductCodeRuleDto(val pattern: String) : ToolSearchRuleDto

@Serializable
data class BuildNumberRuleDto(val pattern: String, val componentIndex: Int) : ToolSearchRuleDto
