/*
 * Flattens the nested tool, version and build data of a ToolBuild into one immutable value that
 * describes a build offered for install.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDateTime

data class AvailableToolBuild(
  val buildNumber: BuildNumber,
  val toolId: ToolId,
  val toolName: String,
  val versionName: String,
  val displayName: String,
  val released: LocalDateTime?,
  val licenseAgreement: LicenseAgreement?,
  val whatsNew: WhatsNew?,
  val revisionInfo: RevisionInfo? = null,
  val icon: ImageId?  = null,
  val downloadSize: Long? = null
) {
  object Factory

  companion object {
    /**
     * Copies fields from the tool, version and build parts of toolBuild. whatsNew prefers the
     * build's own notes and falls back to the version's, so it is null only when both are null.
     * The license agreement is converted through toToolsType only when it is present.
     */
    fun of(toolBuild: ToolBuild): AvailableToolBuild =
      AvailableToolBuild(
        buildNumber = toolBuild.build.id,
        toolId = toolBuild.tool.toolId,
        toolName = toolBuild.tool.name,
        versionName = toolBuild.version.name,
        displayName = toolBuild.displayName,
        released = toolBuild.build.released,
        licenseAgreement = toolBuild.tool.licenseAgreement?.toToolsType(),
        whatsNew = toolBuild.build.whatsNew ?: toolBuild.version.whatsNew,
        revisionInfo = toolBuild.build.revisionInfo,
        icon = toolBuild.version.icon,
        downloadSize = toolBuild.build.downloadSize
      )
  }
}
