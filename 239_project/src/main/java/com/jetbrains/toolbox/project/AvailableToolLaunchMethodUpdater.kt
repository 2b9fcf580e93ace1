/*
 * For file-system projects and air workspaces, turns the distinct tool ids of the project's
 * managed-tool sources into install-and-open launch methods, but only for tools the
 * available-tools query returns. The external state value is passed on as the minimum
 * available-tools version for that query. Each method gets an OTHER priority weighted by the
 * tool's order value, and a null query result yields no methods.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Offers "install and open" launch methods for the tools named by a project's
 * [ManagedToolProjectSource]s that are known to the [AvailableToolsFacade].
 */
class AvailableToolLaunchMethodUpdater(
    override val externalStateFlow: Flow<Long>,
    coroutineScope: CoroutineScope,
    private val availableToolsFacade: AvailableToolsFacade
) : LaunchMethodUpdater<Long>(coroutineScope) {
    override val order: Int = 3

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Long
    ): List<LaunchMethodWithPriority> {
        // Any other project kind, or a project with no managed-tool sources, yields an empty list.
        return when (project) {
            is FileSystemProject, is AirWorkspace -> {

                val toolSources = sources.filterIsInstance<ManagedToolProjectSource>()

                if (toolSources.isNotEmpty()) {
                    return managedToolSourcesToLaunchMethods(toolSources, externalState)
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
    }

    /**
     * The external state is used here as the lower bound of the available-tools version, via
     * AvailableToolsVersion.Min.
     */
    private suspend fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        availableToolsVersion: Long
    ): List<LaunchMethodWithPriority> {
        // Ids are deduplicated, so sources naming A, A and B, where only A is available, give one
        // method, "install-A". If the catalog repeats an id, associateBy keeps its last entry.
        return availableToolsFacade.tools
            .queryToolsInfoOrNull(
                ToolPredicate.All,
                AvailableToolsVersion.Min(availableToolsVersion)
            )?.first?.associateBy { it.toolId }?.let { toolsByType ->
                toolSources.map { it.toolId }.toSet()
                    .mapNotNull { toolId ->
                        toolsByType[toolId]?.let { availableTool ->
                            LaunchMethodWithPriority(
                                AvailableToolInstallAndOpenProject(LaunchMethodId("install-$toolId"), toolId),
                                LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, availableTool.orderValue.toLong())
                            )
                        }
                    }
            } ?: emptyList()
    }
}
