/*
 * Immutable bundle of detected projects with their sources, a ToolId-to-string mapping, removal
 * instants by project and open-method ids by channel.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.time.Instant

/**
 * Data-class equality compares two snapshots entry by entry.
 */
internal data class DetectedProjectsSnapshot(
  val projects: List<Pair<Project, Collection<ProjectSource>>>,
  val mapping: Map<ToolId, String>,
  val removed: Map<ProjectId, Instant>,
  val openMethodIdByChannel: Map<ChannelId, String>,
)
