/*
 * Defines the serializable shape of the environment file. Every top-level and tool field is
 * nullable with a null default, so a file that sets only a few rules still decodes. The nested
 * types hold the tool settings, the scan locations and the application filters.
 */
package com.jetbrains.toolbox.environment.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The environment file's content: each value left out (null) keeps the default of
 * [EnvironmentDescriptor].
 */
@Serializable
data class EnvironmentDescriptorDto(
  val tools: Tools? = null,
  val allowPortForwarding: Boolean? = null,
) {
  @Serializable
  data class Tools(
    val allowInstallation: Boolean? = null,
    val allowUpdate: Boolean? = null,
    val allowUninstallation: Boolean? = null,
    val location: List<ToolLocation>? = null,
    val allowed: List<ToolFilter>? = null,
    val disallowed: List<ToolFilter>? = null,
    val allowLogCollection: Boolean? = null,
  )

  /**
   * levels defaults to 0 when the file omits it, and EnvironmentToolPathProvider passes it on as
   * the scan depth for path.
   */
  @Serializable
  data class ToolLocation(
    @Serializable(with = OkioPathSerializer::class)
    val path: Path,
    val levels: Int = 0,
  )

  @Serializable
  data class ToolFilter(val type: ApplicationType, val builds: List<BuildNumber>? = null)
}
