/*
 * Launches a coroutine that keeps the daemon's IntelliJ workspace list in step with locally
 * detected projects. Four flows (projects with their sources, tool-to-product-code map,
 * removed-project times and channel-to-open-method map) are combined, and each new snapshot is
 * passed to send. send upserts file-system projects as workspaces, stores a link from each project
 * id to its returned workspace id, then reports open-method usages for installed-tool sources.
 * Sent project ids are paired with returned ids by position, so the daemon's ids must come back in
 * request order.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.intellij.client.DaemonIntellijApi
import com.jetbrains.app.daemon.endpoints.intellij.client.daemonIntellijApi
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.Icon
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.UpsertedIntellijWorkspace
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.daemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethodUsage
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethodUsagesBatchInsertRequest
import com.jetbrains.daemon.client.DaemonClient
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.GitRepository
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.ManagedToolProjectSource
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

fun sendDetectedProjectsToDaemon(
  daemonClient: DaemonClient,
  clientScope: CoroutineScope,
  iconService: IconService,
  registry: LocalOpenMethodRegistry,
  projectManager: ProjectManager,
  availableToolsFacade: AvailableToolsFacade,
): Job = clientScope.launch {
  // When the tools query fails, orNullOnError gives null and the map falls back to empty, so
  // product codes are sent empty instead of the flow stopping; tools without a product code map to
  // null and are dropped later.
  val toolIdToProductCodeFlow = availableToolsFacade.observeToolsUpdated()
    .map {
      availableToolsFacade.tools
        .queryToolsInfo(ToolPredicate.All)
        .orNullOnError
        ?.first
        ?.associate { tool ->
          tool.toolId to tool.intelliJProperties?.productCode?.productCode
        } ?: mapOf()
    }
    .distinctUntilChanged()
  // Projects with no entry in sources get an empty list; distinctUntilChanged skips a re-send when
  // state emits an equal list.
  val projectsFlow = projectManager.state
    .map { model ->
      model.projects
        .map {
          (it to (model.sources[it.id] ?: emptyList()))
        }
    }
    .distinctUntilChanged()

  // Reactive query mapping each removed project id to its removal time; it emits again whenever
  // those entities change.
  val basicRemovedProjectsFlow = query {
    RemovedProjectEntity.all().associate { entity ->
      entity.projectId to entity.removedAt
    }
  }.asValuesFlow()

  val app = daemonClient.daemonIntellijApi()
  val workspacesApi = daemonClient.daemonWorkspacesApi()

  // combine emits nothing until all four flows have emitted at least once.
  val flow = combine(
    projectsFlow,
    toolIdToProductCodeFlow,
    basicRemovedProjectsFlow,
    registry.openMethodIdByChannel
  ) { p, tp, rp, opm ->
    DetectedProjectsSnapshot(p, tp, rp, opm)
  }
  // collectLatest cancels a send still running when a newer snapshot arrives.
  flow.collectLatest { (p, tp, rp, opm) ->
    send(app, workspacesApi, iconService, p, tp, rp, opm)
  }
}

private suspend fun send(
  app: DaemonIntellijApi,
  workspacesApi: DaemonWorkspacesApi,
  iconService: IconService,
  projects: List<Pair<Project, Collection<ProjectSource>>>,
  toolIdToProductCode: Map<ToolId, String?>,
  removedProjects: Map<ProjectId, Instant?>,
  channelToOpenMethodIdMap: Map<ChannelId, String>,
) {
  val withWorkspaceIds = projects
    .mapNotNull { (project, sources) ->
      when (project) {
        is FileSystemProject -> {
          val removed = removedProjects[project.id]
          // A removal at or after the last modification hides the project: removed at 100 and
          // modified at 90 is skipped, but a modification at 110 makes it sent again.
          if (removed != null && removed >= project.lastModified) {
            return@mapNotNull null
          }
          // Only non-hidden managed tool sources contribute product codes, each tool and code
          // counted once.
          val toolIds = sources
            .filterIsInstance<ManagedToolProjectSource>()
            .map { it.toolId }
            .filterNot { it.hidden }
            .distinct()
          val appCodes = toolIds
            .mapNotNull { toolIdToProductCode[it] }
            .distinct()
          if (sources.any {
              it is ExternalToolProjectSource && it.externalTool == ExternalToolProjectSource.Tool.VISUAL_STUDIO
            }) {
            // projects known to Visual Studio are not sent
            return@mapNotNull null
          }
          val iconSet = project.iconSet
          val light = iconService.getUrl(iconSet.light)
          val dark = iconService.getUrl(iconSet.dark)
          project.id to UpsertedIntellijWorkspace {
            path = project.directory.toNioPath().toString()
            title = project.name
            productCodes = appCodes
            lastModified = project.lastModified.toEpochMilliseconds()
            // The icon is left out only when neither the light nor the dark variant resolves to a
            // URL.
            icon = if (light == null && dark == null)
              null
            else Icon {
              this.light = light
              this.dark = dark
            }
          }
        }
        is AirWorkspace -> null
        is RemoteProject -> null
        is GitRepository -> null
      }
    }

  val batchUpsert = IntellijWorkspacesBatchUpsertRequest { workspaces = withWorkspaceIds.map { it.second } }
  // The upsert is made even when no project qualifies, with an empty workspace list.
  val ids = app.batchUpsertWorkspaces(batchUpsert)

  // pairs each sent project with the workspace id returned by the daemon
  val allIds = withWorkspaceIds.map { it.first }.zip(ids.ids)

  // All links are written in a single change transaction.
  change {
    allIds.forEach { (projectId, id) ->
      ProjectWorkspaceLinkEntity.link(projectId, workspaceId(id))
    }
  }

  // Grouping by project id
  val projectSources = projects.associate { it.first.id to it.second }

  // For each sent project, every installed-tool source whose channel has a registered open method
  // yields one usage; sources on unknown channels are dropped.
  val payload = allIds
    .flatMap { p ->
      val sources = projectSources[p.first] ?: emptyList()
      sources
        .filterIsInstance<InstalledToolProjectSource>()
        .mapNotNull { installedSource ->
          channelToOpenMethodIdMap[installedSource.channelId]?.let { methodId ->
            OpenMethodUsage {
              workspaceId = p.second
              openMethodId = methodId
              lastOpenedAt = installedSource.lastInteraction.toEpochMilliseconds()
            }
          }
        }
    }

  // No usages means the second daemon call is skipped.
  if (payload.isEmpty()) {
    return
  }
  val insert = OpenMethodUsagesBatchInsertRequest {
    usages = payload
  }
  workspacesApi.batchInsertOpenMethodUsages(insert)
}
