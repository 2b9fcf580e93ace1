/*
 * Describes one tool for enterprise requests: its tool identifier and build number, plus an
 * optional full version string and IDE mode.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The tool id is named appType when serialized, and fullVersion and ideMode default to null, so
 * input without those keys still decodes.
 */
@Serializable
data class AppTypeAndBuild(
    @SerialName("appType") @Serializable(ToolIdSerializer::class) val toolId: ToolId,
    @Serializable(BuildNumberSerializer::class) val build: BuildNumber,
    private val fullVersion: String? = null,
    val ideMode: EnterpriseIdeMode? = null
)
