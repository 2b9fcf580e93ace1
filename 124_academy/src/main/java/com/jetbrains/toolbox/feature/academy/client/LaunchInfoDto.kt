/*
 * Holds launch requirements parsed from JSON: the tools a course supports and the minimum tool and
 * plugin builds, each decoded by its own serializer.
 */
package com.jetbrains.toolbox.feature.academy.client

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are skipped, so extra fields do not cause decoding to fail.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class LaunchInfoDto(
  val supportedTools : List<@Serializable(with = ToolIdSerializer::class) ToolId>,
  @Serializable(with = BuildNumberSerializer::class) val minToolVersion: BuildNumber,
  @Serializable(with = BuildNumberSerializer::class) val minPluginVersion: BuildNumber,
)
