/*
 * Decodes a tool's launch requirements from JSON, skipping unknown keys: the tools it supports and
 * the minimum tool and plugin versions that must be present.
 */
package com.jetbrains.toolbox.feature.academy.client

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Each supported-tool element and each version field is decoded through the serializer class named
 * beside it rather than a default one.
 */
@JsonIgnoreUnknownKeys
@Serializable
data class LaunchInfoDto(
    val supportedTools: List<@Serializable(ToolIdSerializer::class) ToolId>,
    @Serializable(BuildNumberSerializer::class)
    val minToolVersion: BuildNumber,
    @Serializable(BuildNumberSerializer::class)
    val minPluginVersion: BuildNumber,
)
