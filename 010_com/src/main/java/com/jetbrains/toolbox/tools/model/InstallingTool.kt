package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.serialization.Serializable

/**
 * Placeholder for a tool that is being installed.
 *
 * @property toolId Tool's [ApplicationType].
 * @property toolName Tool's name.
 * @property versionName Name of the version that is being installed.
 * @property buildNumber Build number of the version that is being installed.
 * @property icon Tool's icon (or null if unknown).
 * @property extensions List of extensions that will be installed at the same time.
 */
@Serializable
data class InstallingTool(
  override val toolId: ApplicationType,
  override val toolName: String,
  override val versionName: String,
  override val buildNumber: BuildNumber,
  override val icon: ImageData?,
  override val extensions: List<ToolExtension> = emptyList(),
) : EphemeralTool {

  /**
   * Creates a new instance from the build that is being installed.
   */
  constructor(build: ToolBuild, extensions: List<ToolExtension> = emptyList()) : this(
    toolId = build.tool.applicationType,
    toolName = build.tool.name,
    versionName = build.version.name,
    buildNumber = build.build.id,
    icon = build.version.icon,
    extensions = extensions
  )

  /**
   * A nested object is not a constructor property, so it plays no part in equals, hashCode, copy
   * or the serialized form. There is one shared instance, named InstallingTool.Factory, rather
   * than one per tool.
   */
  object Factory
}
