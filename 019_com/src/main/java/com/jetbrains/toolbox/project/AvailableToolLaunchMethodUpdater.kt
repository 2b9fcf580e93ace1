/*
 * Turns a project's managed-tool sources into prioritized launch methods for tools that the
 * available-tools facade reports. getLaunchMethods screens out unsupported project kinds and
 * sources that are not managed tools. managedToolSourcesToLaunchMethods then queries the facade,
 * using the external state value as the minimum tools version. It builds one method per distinct
 * tool id that the query result contains.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class AvailableToolLaunchMethodUpdater(
  override val externalStateFlow: Flow<Long>,
  coroutineScope: CoroutineScope,
  private val availableToolsFacade: AvailableToolsFacade,
): LaunchMethodUpdater(coroutineScope) {
  override val order: Int = 3

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: Long
  ): List<LaunchMethodWithPriority> {
    // Only file-system projects and Fleet workspaces get these methods; any other project kind
    // yields an empty list.
    if (project !is FileSystemProject && project !is FleetWorkspace) {
      return emptyList()
    }

    val toolSources: List<ManagedToolProjectSource> = sources.filterIsInstance<ManagedToolProjectSource>()
    if (toolSources.isEmpty()) {
      return emptyList()
    }

    // The external state value is passed on as the minimum available-tools version for the query.
    return managedToolSourcesToLaunchMethods(toolSources, externalState)
  }

  private suspend fun managedToolSourcesToLaunchMethods(
    toolSources: Collection<ManagedToolProjectSource>,
    availableToolsVersion: Long,
  ): List<LaunchMethodWithPriority> {
    // A null query result makes the whole expression fall back to an empty list. toSet removes
    // repeated tool ids, so two sources for one tool give a single method. Tool ids missing from
    // the result's first component are dropped by mapNotNull.
    val installAndOpenProjects = queryToolsInfoOrNull(
      availableToolProvider = availableToolsFacade.getTools(),
      toolFilter = ToolPredicate.All,
      version = AvailableToolsVersion.Min(availableToolsVersion),
    )?.first?.associateBy { it.toolId }?.let { availableTools ->
      toolSources.map { it.toolId }
        .toSet()
        .mapNotNull { toolId ->
          availableTools[toolId]?.let {
            // The id is the tool id's string form after the prefix install-, so tool id X gives
            // install-X. The priority is of type OTHER and uses the tool's orderValue.
            LaunchMethodWithPriority(
              AvailableToolInstallAndOpenProject(
                id = LaunchMethodId("install-$toolId"),
                toolId = toolId,
              ),
              priority = LaunchMethodPriority(
                type = LaunchMethodPriority.Type.OTHER,
                priority = it.orderValue
              )
            )
          }
        }
    } ?: emptyList()

    return installAndOpenProjects
  }
}
