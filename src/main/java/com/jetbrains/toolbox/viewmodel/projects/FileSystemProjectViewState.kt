/*
 * Holds the immutable view data for one file-system project. It has the ProjectViewState fields
 * plus the project id, the isFromSpace and favorite flags, and the actions offered for the
 * project.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

data class FileSystemProjectViewState(
  val projectId: ProjectId,

  override val name: String,
  override val location: String,
  override val deleted: Boolean,
  override val status: ProjectStatus,
  override val iconData: ProjectIconData,

  val isFromSpace: Boolean,
  val favorite: Boolean,

  val actions: List<ProjectAction>,

  override val launchMethods: List<LaunchMethodViewState>,

  override val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
) : ProjectViewState
