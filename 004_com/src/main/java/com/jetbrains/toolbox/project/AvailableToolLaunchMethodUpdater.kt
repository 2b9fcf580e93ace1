/*
 * Turns a project's managed-tool sources into install-and-open launch methods, one for each tool
 * id that appears in the available-tool list. getLaunchMethods first screens the project kind and
 * sources, then managedToolSourcesToLaunchMethods matches each distinct tool id against the list
 * by applicationType.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.AvailableTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class AvailableToolLaunchMethodUpdater(
    externalStateFlow: Flow<List<AvailableTool>>,
    coroutineScope: CoroutineScope,
): LaunchMethodUpdater(coroutineScope) {

    override val order: Int = 3

    override val externalStateFlow: Flow<List<AvailableTool>> = externalStateFlow

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: List<AvailableTool>
    ): List<LaunchMethodWithPriority> {
        // Only file-system projects and Fleet workspaces get these methods; any other project kind
        // yields an empty list.
        if (project !is FileSystemProject && project !is FleetWorkspace) return emptyList()

        val managedToolSources = sources.filterIsInstance<ManagedToolProjectSource>()
        if (managedToolSources.isEmpty()) return emptyList()

        return managedToolSourcesToLaunchMethods(
            managedToolSources,
            externalState
        )
    }

    private fun managedToolSourcesToLaunchMethods(
        managedToolSources: Collection<ManagedToolProjectSource>,
        availableToolModel: List<AvailableTool>
    ): List<LaunchMethodWithPriority> {
        // associateBy keeps the last tool for a repeated applicationType, so if two tools share a
        // type, only the later one's orderValue is used.
        val installableToolIdMap = availableToolModel.associateBy { it.applicationType }
        return managedToolSources
            .map(ManagedToolProjectSource::toolId)
            .toSet()
            .mapNotNull { sourceId ->
                val availableTool = installableToolIdMap[sourceId] ?: return@mapNotNull null
                // The display name is the raw id value, not a name taken from the available tool.
                val productDisplayName = sourceId.value
                LaunchMethodWithPriority(
                    method = AvailableToolInstallAndOpenProject(
                        launchId = LaunchMethodId("install-$sourceId"),
                        productDisplayName = productDisplayName,
                        productPluginId = null
                    ),
                    priority = LaunchMethodPriority(
                        type = LaunchMethodPriority.Type.OTHER,
                        ordering = availableTool.orderValue // Sorts them among each other
                    )
                )
            }
    }
}
