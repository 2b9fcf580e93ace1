/*
 * Holds one tool build's identity as a kotlinx.serialization data class; the tool id and build
 * number go through their own serializers.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The toolId property is encoded and decoded under the serial name "type", while the other three
 * fields keep their property names.
 */
@Serializable
data class UniversalIntellijToolBuildDescriptorDto(
    @SerialName("type")
    @Serializable(with = ToolIdSerializer::class)
    val toolId: ToolId,
    val productCode: String,
    val versionName: String,
    @Serializable(with = BuildNumberSerializer::class)
    val buildNumber: BuildNumber,
)
