/*
 * Keeps the daemon's record of IntelliJ workspaces in step with the projects that the local
 * detectors find. sendDetectedProjectsToDaemon starts one coroutine per daemon client holder. Each
 * time that holder's connection reports Connected, it combines the merged detector output with a
 * map from tool id to IntelliJ product code and passes each pair to send. send turns filesystem
 * projects into upsert entries and issues one batch request. Because collectLatest is used at both
 * levels, a new connection or new input cancels any upload still in progress.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.intellij.client.DaemonIntellijApi
import com.jetbrains.app.daemon.endpoints.intellij.client.daemonIntellijApi
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.UpsertedIntellijWorkspace
import com.jetbrains.daemon.client.DaemonConnectionState
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.GitRepository
import com.jetbrains.toolbox.project.ManagedToolProjectSource
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.SpaceRepository
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

fun CoroutineScope.sendDetectedProjectsToDaemon(
    projectDetectors: Collection<ProjectDetector>,
    availableToolsFacade: AvailableToolsFacade,
): Job = launch {
    // Product codes are queried again whenever the available tools version changes. A failed or
    // empty query gives an empty map, and tools without IntelliJ properties map to null.
    // distinctUntilChanged stops an unchanged map from causing a resend.
    val toolIdToProductCodeFlow = availableToolsFacade.observeAvailableToolsVersion().map {
        availableToolsFacade.tools.queryToolsInfo(ToolPredicate.All, AvailableToolsVersion.Current).getOrNullOnError()?.first?.first
            ?.associate { it.toolId to it.intelliJProperties?.productCode?.value }
        ?: emptyMap()
    }.distinctUntilChanged()

    // A fresh API client is built for every Connected emission, so requests always go over the
    // current connection.
    DaemonClientHolder.each().launchOnEach { holder ->
        holder.daemonClient.connectionState.filterIsInstance<DaemonConnectionState.Connected>().collectLatest { _ ->
            val intellijApi = holder.daemonClient.daemonIntellijApi()

            // No send happens until every detector flow and the product-code flow have each
            // emitted at least once. After that, any change in either resends the full flattened
            // list.
            combine(
                combine(projectDetectors.map { it.state }) { states -> states.flatMap { it } },
                toolIdToProductCodeFlow,
            ) { detectedProjects, toolIdToProductCodeMap -> detectedProjects to toolIdToProductCodeMap }
                .collectLatest { (detectedProjects, toolIdToProductCodeMap) ->
                    send(intellijApi, detectedProjects, toolIdToProductCodeMap)
                }
        }
    }
}

private suspend fun send(
    intellijApi: DaemonIntellijApi,
    detectedProjects: List<DetectedProject>,
    toolIdToProductCodeMap: Map<ToolId, String?>,
) {
    // The whole current list goes out in a single batch each time. An exception from this call
    // surfaces in the collecting coroutine.
    intellijApi.batchUpsertWorkspaces(
        IntellijWorkspacesBatchUpsertRequest {
            workspaces = detectedProjects.mapNotNull { detectedProject ->
                when (val project = detectedProject.project) {
                    is FileSystemProject -> {
                        // mapNotNull drops tool ids that are absent from the map and ids whose
                        // code is null. For example, two managed sources where one tool has no
                        // product code yield a one-element list.
                        val productCodes = detectedProject.sources.filterIsInstance<ManagedToolProjectSource>()
                            .map { it.toolId }.mapNotNull { toolIdToProductCodeMap[it] }

                        // A Visual Studio source excludes the project even when managed tools also
                        // list it.
                        val isVisualStudio = detectedProject.sources.any {
                            it is ExternalToolProjectSource && it.externalTool == ExternalToolProjectSource.Tool.VISUAL_STUDIO
                        }

                        // Projects opened from Visual Studio are not reported to the daemon.
                        if (isVisualStudio) {
                            null
                        } else {
                            UpsertedIntellijWorkspace {
                                path = project.directory.toNioPath().toString()
                                title = project.name
                                this.productCodes = productCodes
                                // The daemon receives the last-modified time as epoch
                                // milliseconds.
                                lastModified = project.lastModified.toEpochMilliseconds()
                            }
                        }
                    }
                    is AirWorkspace, is RemoteProject, is GitRepository, is FleetWorkspace, is SpaceRepository -> null
                }
            }
        }
    )
}
