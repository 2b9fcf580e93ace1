/*
 * Read-only view data shared by project entries. FileSystemProjectViewState implements it, and
 * toolDescription is null when no tool description is attached.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

interface ProjectViewState {
  val name: String
  val location: String
  val deleted: Boolean
  val status: ProjectStatus
  val iconData: ProjectIconData

  val launchMethods: List<LaunchMethodViewState>

  val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
}
