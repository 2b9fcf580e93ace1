/*
 * Pairs a launch method id with the tool id it refers to.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.tools.ToolId

data class AvailableToolInstallAndOpenProject(
  override val id: LaunchMethodId,
  val toolId: ToolId,
): LaunchMethod
