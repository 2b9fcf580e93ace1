package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * One build of a tool, as offered for installation: the tool, the version name shown to the user
 * and the build number.
 */
data class DistributionId(
  val toolId: ToolId,
  val versionName: String,
  val buildNumber: BuildNumber,
)
