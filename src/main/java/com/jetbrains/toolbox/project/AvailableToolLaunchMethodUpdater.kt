/*
 * Offers an install-and-open launch method for each tool named by a project's managed-tool
 * sources, but only for file system projects and Fleet workspaces. The LaunchMethodUpdater base
 * calls getLaunchMethods with the current AvailableTools state. Any other project type, or a
 * project without managed-tool sources, gets an empty list.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Updates the [launch methods][LaunchMethod] of <b>file system</b> projects and Fleet workspaces
 * that match one of the [project sources][ProjectSource] from [AvailableTools.tools].
 *
 * @property externalStateFlow the flow of the externally managed State
 *
 * @see LaunchMethodUpdater
 */
class AvailableToolLaunchMethodUpdater(
  override val externalStateFlow: StateFlow<AvailableTools>,
  coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<AvailableTools>() {

  override val order: Int = 3

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: AvailableTools
  ): List<LaunchMethodWithPriority> {
    if (project is FileSystemProject || project is FleetWorkspace) {
      val toolProjectSources = sources.filterIsInstance<ManagedToolProjectSource>()
      if (toolProjectSources.isNotEmpty()) {
        return managedToolSourcesToLaunchMethods(toolProjectSources, externalState)
      }
    }
    return emptyList()
  }

  private fun managedToolSourcesToLaunchMethods(
    toolSources: Collection<ManagedToolProjectSource>,
    availableTools: AvailableTools,
  ): List<LaunchMethodWithPriority> =
    toolSources
      .map { it.toolId }
      .toSet()
      .mapNotNull { toolId ->
        val tool = availableTools.tools.get(toolId) ?: return@mapNotNull null
        val launchMethod = AvailableToolInstallAndOpenProject(
          id = LaunchMethodId("install-$toolId"),
          toolId = toolId,
        )
        // The priority type is OTHER, ranked by the tool's orderValue widened to Long.
        LaunchMethodWithPriority(launchMethod, LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, tool.tool.orderValue.toLong()))
      }
}
