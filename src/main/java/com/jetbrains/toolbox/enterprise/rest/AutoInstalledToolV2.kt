/*
 * Serializable pair of a tool identifier and build number, using the same custom serializers and
 * the same appType key as AppTypeAndBuild.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding input that lacks either key fails.
 */
@Suppress("unused")
@Serializable
data class AutoInstalledToolV2(
    @SerialName("appType") @Serializable(ToolIdSerializer::class) val toolId: ToolId,
    @Serializable(BuildNumberSerializer::class) val build: BuildNumber
)
