/*
 * Streams the user's remote projects to each connected IDE client over a websocket service and
 * handles the client's open, cancel, hide and action requests. One shared flow joins the project
 * model with the hidden-projects settings and builds a flow per project that merges the tool
 * process status and agent state of its environment, so the list is rebuilt whenever any of these
 * change. For each connection, connected starts one coroutine that dispatches incoming requests
 * and another that filters the list by the client's product and sends it. Project openings run in
 * the handler's own scope and are tracked in a per-client map keyed by project id, which refuses
 * duplicates and lets cancellation find the running task.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.recents.RecentProjectsResponse.Action
import com.intellij.station.comms.common.recents.RecentProjectsResponse.OpenProjectError
import com.intellij.station.comms.common.recents.RecentProjectsResponse.OpenProjectInProgress
import com.intellij.station.comms.common.recents.RecentProjectsResponse.OpenProjectSucceeded
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.RecentProjectActionsRunner.CollectLogsAction
import com.jetbrains.toolbox.jbclient.RecentProjectActionsRunner.ViewEnvironmentAction
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationWebsocketServiceHandler
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.isDistantFuture
import kotlinx.datetime.isDistantPast
import kotlinx.datetime.toDeprecatedInstant
import org.tinylog.kotlin.Logger

/**
 * The same handler serves every client; state kept per connection, such as the map of openings in
 * progress, is created inside connected and passed down, while recentProjects is shared.
 */
class RecentProjectsHandler(
    private val projectManager: ProjectManager,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val settingsManager: SettingsManager,
    private val availableToolsFacade: AvailableToolsFacade,
    private val i18n: I18n,
    discovery: DiscoveryService,
    private val coroutineScope: CoroutineScope,
    private val actionsRunner: RecentProjectActionsRunner,
) : StationWebsocketServiceHandler<RecentProjectsRequest, RecentProjectsResponse>(discovery) {
    override val metaInfo: ServiceMetaInfo<RecentProjectsRequest, RecentProjectsResponse>
        get() = RecentProjectsMetaInfo

    /**
     * combine re-runs collectRecentProjects whenever the remote project model or the hidden set
     * changes, and flatMapLatest switches to the newest per-project flow, dropping the previous
     * one. onStart emits an empty list first, so the combine in connected can send a list before
     * the first real model arrives. Hidden timestamps are converted so that isNotHidden can
     * compare them with lastModified.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val recentProjects: Flow<List<RecentProjectWithAppType>> =
        combine(
            projectManager.filteredBy { project -> project is RemoteProject }.state,
            settingsManager.settings.map { it.getHiddenProjects(ProjectSettings.HiddenFrom.Recents).mapValues { (_, hiddenAt) -> hiddenAt.toDeprecatedInstant() } },
        ) { model, hidden -> collectRecentProjects(model, hidden) }
            .flatMapLatest { it }
            .onStart { emit(emptyList()) }

    override fun connected(
        clientScope: CoroutineScope,
        client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
        fromIde: IdeConnection
    ) {
        // Each connection gets its own map, so two clients may open the same project
        // independently. A null result from a deferred means the launch succeeded.
        val clientOpeningProjects = ConcurrentHashMap<ProjectId, Deferred<OpenProjectError?>>()

        clientScope.launch {
            // Requests of any other type fall through the chain and are ignored.
            handleClientRequests(client) {
                if (it is RecentProjectsRequest.OpenProjectRequest) {
                    connectedOpenProject(clientOpeningProjects, clientScope, client, it.id)
                } else if (it is RecentProjectsRequest.CancelOpenProjectRequest) {
                    cancelProjectOpening(clientOpeningProjects, it.id)
                } else if (it is RecentProjectsRequest.HideRequest) {
                    hideProject(it.id)
                } else if (it is RecentProjectsRequest.PerformActionForRecentProject) {
                    actionsRunner.launchAction(clientScope, it, client)
                }
            }
        }

        // Recomputes whenever the recent list or the available tools version changes;
        // collectLatest cancels a send still in progress when a newer list arrives, so the client
        // ends up with the latest state.
        clientScope.launch {
            combine(
                recentProjects,
                availableToolsFacade.observeAvailableToolsVersion(),
            ) { projects, availableToolsVersion ->
                val toolInfo = availableToolsFacade.tools.queryToolInfoOrNull(
                    ToolPredicate.ByProductCode(fromIde.productCode),
                    AvailableToolsVersion.Min(availableToolsVersion)
                )
                projects.filter(allowedInCurrentIDEFilter(toolInfo?.toolId))
            }.collectLatest { projects ->
                client.send(RecentProjectsResponse.RecentProjects(projects.map { it.project }))
            }
        }.invokeOnCompletion {
            clientScope.launch {
                client.notifyCompleted()
            }

            // A CancellationException is the usual way this coroutine ends when the client
            // disconnects, so only other failures are logged.
            if (it != null && it !is CancellationException) {
                Logger.error(it, "Client recent projects handler failed")
            }
        }
    }

    private fun connectedOpenProject(
        clientOpeningProjects: ConcurrentHashMap<ProjectId, Deferred<OpenProjectError?>>,
        clientScope: CoroutineScope,
        client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
        projectId: String,
    ) {
        // Cheap early check that avoids starting a launch at all when one is already tracked for
        // this id.
        if (clientOpeningProjects.containsKey(ProjectId(projectId))) {
            Logger.info { "Project $projectId is already launching" }
            return
        }

        Logger.info("Client requested opening of $projectId")
        // The launch is started in the handler's scope, not clientScope, so it is not a child of
        // this client's connection.
        val openProjectDeferred = coroutineScope.async { openProjectImpl(projectId) }

        // putIfAbsent closes the race between the containsKey check and the insert when two
        // requests arrive together. The losing request cancels its own deferred, which may already
        // have begun running.
        val oldProcess = clientOpeningProjects.putIfAbsent(ProjectId(projectId), openProjectDeferred)
        if (oldProcess != null) {
            Logger.info { "Project $projectId is already launching, aborting the second task" }
            openProjectDeferred.cancel()
            return
        }

        // wait for the deferred
        clientScope.launch {
            try {
                Logger.info { "Sending project launching notification for remote project $projectId" }
                client.send(OpenProjectInProgress(projectId))

                // If cancelProjectOpening cancels the deferred, await throws
                // CancellationException, nothing more is sent and only the finally block runs.
                val res = openProjectDeferred.await()
                if (res == null) {
                    Logger.info { "Sending project launched notification for remote project $projectId" }
                    client.send(OpenProjectSucceeded(projectId))
                } else {
                    Logger.info { "Sending project launching failed notification for remote project $projectId" }
                    client.send(res)
                }
            } finally {
                // Drop the entry only if it still belongs to this launch
                clientOpeningProjects.compute(ProjectId(projectId)) { _, existing ->
                    if (existing == openProjectDeferred) null else existing
                }
            }
        }

    }

    private fun cancelProjectOpening(
        clientOpeningProjects: ConcurrentHashMap<ProjectId, Deferred<OpenProjectError?>>, projectId: String
    ) {
        // Removing before cancelling frees the id at once, so a fresh open request for it is
        // accepted straight away.
        val oldTask = clientOpeningProjects.remove(ProjectId(projectId))
        if (oldTask == null) {
            Logger.info { "Ignoring request to cancel $projectId launching - no ongoing task" }
        } else {
            Logger.info { "Cancelling the $projectId launching" }
            oldTask.cancel()
        }
    }

    /**
     * Reads a single snapshot of the model, so the project and its launch methods come from the
     * same state.
     */
    private suspend fun openProjectImpl(projectId: String): OpenProjectError? {
        val projectsModel = projectManager.state.value

        val project = projectsModel.get(ProjectId(projectId))
        if (project == null) {
            val reason = "Can't open the project (ID=$projectId): project is not found"
            Logger.warn { reason }
            return OpenProjectError(
                projectId,
                i18n.tr("Failed to open requested project. The project has been deleted or moved."),
                reason,
            )
        }

        // Takes the first RemoteToolLaunchMethod in sorted order, the same rule toModel uses when
        // listing the project.
        val method = projectsModel.sortedLaunchMethods(ProjectId(projectId)).firstOrNull { it is RemoteToolLaunchMethod }
        if (method == null) {
            val reason = "Can't open the project (Name='${project.name}' ID=$projectId): launch method is not found"
            Logger.warn { reason }
            return OpenProjectError(
                projectId,
                i18n.tr(
                    "Failed to open project \"{{name}}\". The tool associated with this project is no longer available.",
                    "name" to project.name
                ),
                reason,
            )
        }

        // Returning null is the success signal that connectedOpenProject turns into
        // OpenProjectSucceeded.
        try {
            Logger.info { "Opening the $projectId using $method" }
            projectManager.launch(project, method)
            return null
        } catch (e: EnvironmentError) {
            Logger.error(e, "Failed to launch project $projectId. ${e.localized.localize(i18n)}")

            // Joins the localized message and the optional detail, e.g. "Agent unreachable" and
            // "Timed out" become "Agent unreachable. Timed out".
            val reason = buildString {
                append(e.localized.localize(i18n))
                e.detailed?.let {
                    append(". ")
                    append(it.localize(i18n))
                }
            }
            return OpenProjectError(
                projectId,
                i18n.tr(
                    "Failed to launch remote project \"{{name}}\"\n {{reason}}",
                    "name" to project.name,
                    "reason" to reason
                ),
                "Failed to launch project: ${e.message}",
                listOf(ViewEnvironmentAction.toResponseAction(i18n), CollectLogsAction.toResponseAction(i18n)),
            )
        } catch (e: Exception) {
            Logger.error(e, "Failed to launch project $projectId")
            return OpenProjectError(
                projectId,
                i18n.tr(
                    "Failed to launch remote project \"{{name}}\". See the logs for details.",
                    "name" to project.name
                ),
                "Failed to launch project: ${e.message}",
                listOf(ViewEnvironmentAction.toResponseAction(i18n), CollectLogsAction.toResponseAction(i18n)),
            )
        }
    }

    private fun hideProject(projectId: String) {
        Logger.info("Client requested hiding of $projectId from recents")
        // The hidden mark is kept in settings, so recentProjects re-emits without the project; it
        // returns once the project is modified after being hidden.
        settingsManager.updateSettings { it.markProjectHidden(projectId, true, ProjectSettings.HiddenFrom.Recents) }
    }

    private fun collectRecentProjects(
        projectModel: ProjectManager.Model,
        hidden: Map<String, Instant>,
    ): Flow<List<RecentProjectWithAppType>> {
        // Indexes every environment of every provider by its project environment id; a provider
        // whose environment list is null contributes none.
        val environments = devEnvironmentManager.providers.value
            .flatMap { provider ->
                (provider.environments.value ?: emptyList()).map { Environment(it.id.toProjectEnvironmentId(), it, provider) }
            }
            .associateBy { it.environmentId }

        val remoteProjects = projectModel.projects
            .filterIsInstance<RemoteProject>()
            .filter { remoteProject -> isNotHidden(hidden, remoteProject) }

        val recentProjects: List<Flow<RecentProjectWithAppType>> = remoteProjects
            .mapNotNull { toModel(it, projectModel, environments) }

        // combine over an empty list of flows would emit nothing, leaving the client without a
        // list, so an explicit empty list is emitted instead.
        return if (recentProjects.isEmpty()) flowOf(emptyList()) else combine(recentProjects) { it.toList() }
    }

    private fun toModel(
        remote: RemoteProject,
        projectModel: ProjectManager.Model,
        environments: Map<RemoteProject.EnvironmentId, Environment>,
    ): Flow<RecentProjectWithAppType>? {
        // The plugin channel is known only for a RemoteToolLaunchMethod; without a tool id the
        // project is left out of the list entirely.
        val launchMethod = projectModel.sortedLaunchMethods(remote.id).firstOrNull { it is RemoteToolLaunchMethod }
        val (pluginChannelId, toolId) = when (launchMethod) {
            is RemoteToolLaunchMethod -> launchMethod.remoteChannelId to launchMethod.toolId
            is RemoteAvailableToolLaunchMethod -> null to launchMethod.toolId
            else -> null to null
        }
        if (toolId == null) return null

        // A project whose environment is not found still appears, with an empty status map and a
        // null agent state.
        val environment = environments[remote.environmentId]
        val statusProvider: Flow<Map<ProjectId, ProjectStatus>> =
            environment?.environment?.toolProcessManager?.statusPerProject ?: flowOf(emptyMap())
        val agentStateProvider: Flow<AgentState?> = environment?.environment?.agentState ?: flowOf(null)

        return statusProvider.combine(agentStateProvider) { statusesPerProject, agentState ->
            val pluginId = environment?.environment?.pluginId
            val environmentId = remote.environmentId.value
            val targetIde = pluginChannelId?.value
            // Connection sharing data is sent only when both the environment's plugin id and the
            // launch method's channel are known.
            val connectionSharingServiceModel = if (pluginId != null && targetIde != null) {
                RecentProjectsResponse.ConnectionData(pluginId, environmentId, targetIde)
            } else null

            // Distant past and distant future timestamps are sent as null rather than as extreme
            // epoch values.
            val lastOpenedTimestamp = remote.lastModified.takeIf { !it.isDistantPast && !it.isDistantFuture }?.toEpochMilliseconds()
            // A disconnected or failed agent gets log collection, a separator and view environment
            // actions; otherwise no actions are offered.
            val projectActions = if (agentState == StandardAgentState.Disconnected || agentState == StandardAgentState.Error) {
                listOf(
                    CollectLogsAction.toResponseAction(i18n),
                    RecentProjectsResponse.SEPARATOR_ACTION,
                    ViewEnvironmentAction.toResponseAction(i18n),
                )
            } else {
                emptyList<Action>()
            }

            val model = RecentProjectsResponse.RecentProject(
                id = remote.id.value,
                name = remote.name,
                location = remote.location,
                environmentProviderTitle = environment?.provider?.name,
                environmentDisplayName = environment?.environment?.name?.value,
                environmentErrorData = null,
                environmentStatus = null,
                icon = remote.iconSet.toModel(),
                providerIcon = environment?.provider?.icon?.toModel(),
                lastOpenedTimestamp = lastOpenedTimestamp,
                connectionSharingServiceModel = connectionSharingServiceModel,
                isOpened = statusesPerProject[remote.id].isOpened(),
                hostStatus = createHostStatus(agentState, launchMethod),
                actions = projectActions,
            )

            // The tool id is carried alongside the response model so that connected can filter by
            // the client's IDE before sending.
            RecentProjectWithAppType(model, toolId)
        }
    }

    /**
     * The hidden map is keyed by the project id string and holds the time the project was hidden.
     * A project hidden at 10:00 and modified at 10:05 is shown again, while one whose lastModified
     * equals the hidden time stays hidden, because the comparison is strict.
     */
    private fun isNotHidden(hidden: Map<String, Instant>, remoteProject: RemoteProject): Boolean {
        val visibilityForced = hidden[remoteProject.id.value]
        if (visibilityForced != null) {
            return visibilityForced < remoteProject.lastModified
        }
        return true
    }
}
