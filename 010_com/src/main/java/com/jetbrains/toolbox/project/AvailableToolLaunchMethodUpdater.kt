/*
 * Turns managed-tool project sources into install-and-open launch methods for tools present in the
 * available-tools state. getLaunchMethods accepts only file-system projects and Fleet workspaces
 * that have at least one ManagedToolProjectSource. It then passes those sources to
 * managedToolSourcesToLaunchMethods, which builds one prioritized entry per distinct tool found in
 * the external state.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.StateFlow

class AvailableToolLaunchMethodUpdater(
  override val externalStateFlow: StateFlow<AvailableTools>,
) : LaunchMethodUpdater<AvailableTools>() {
  override val order: Int = 3

  override fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: AvailableTools,
  ): List<LaunchMethodWithPriority> {
    return when (project) {
      is FileSystemProject, is FleetWorkspace -> {
        // Other source types are ignored, and with no managed-tool sources the result is empty.
        val toolSources = sources.filterIsInstance<ManagedToolProjectSource>()
        if (toolSources.isNotEmpty()) {
          managedToolSourcesToLaunchMethods(toolSources, externalState)
        } else {
          emptyList()
        }
      }
      else -> {
        emptyList()
      }
    }
  }

  private fun managedToolSourcesToLaunchMethods(
    toolSources: Collection<ManagedToolProjectSource>,
    availableTools: AvailableTools,
  ): List<LaunchMethodWithPriority> {
    // Duplicate tool ids collapse here, so two sources for the same tool yield a single launch
    // method.
    val toolIds = toolSources.map { it.toolId }.toSet()
    // Tools missing from availableTools.tools are dropped, and the priority index comes from the
    // tool's orderValue.
    val launchMethodsAndPriority = toolIds.mapNotNull { toolId ->
      val toolWithRelease = availableTools.tools[toolId] ?: return@mapNotNull null
      val priority = LaunchMethodPriority(type = LaunchMethodPriority.Type.OTHER, index = toolWithRelease.tool.orderValue)
      val launchMethod = AvailableToolInstallAndOpenProject(
        id = LaunchMethodId("install-$toolId"),
        toolId = toolId,
      )
      LaunchMethodWithPriority(launchMethod, priority)
    }
    return launchMethodsAndPriority
  }
}
