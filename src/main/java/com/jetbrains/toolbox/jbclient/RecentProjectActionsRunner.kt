/*
 * Maps the action ids an IDE sends for a recent project to work done in Toolbox. The ProjectAction
 * objects give each action its id and its translated entry for the recent-projects response.
 * launchAction later gets that id back, looks up the remote project in the current project model
 * and splits the project's environment id into provider and environment parts. It then starts the
 * matching action in the given scope without waiting for it to finish.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsRequest
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Runs the actions an IDE offers for a remote project of its recent list: collecting the logs of
 * the project's environment, or showing the environment in the Toolbox window.
 */
class RecentProjectActionsRunner(
    private val projectManager: ProjectManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val uiGlobalState: UIGlobalState,
) {
    /**
     * This id goes out in the response and comes back as request.actionId, so changing it breaks
     * the match in launchAction.
     */
    sealed class ProjectAction(val id: String) {
        abstract fun toResponseAction(i18n: I18n): RecentProjectsResponse.Action
    }

    object CollectLogsAction : ProjectAction("collectLogs") {
        override fun toResponseAction(i18n: I18n) = RecentProjectsResponse.Action(id, i18n.tr("Collect Logs"))
    }

    object ViewEnvironmentAction : ProjectAction("viewEnvironment") {
        override fun toResponseAction(i18n: I18n) = RecentProjectsResponse.Action(id, i18n.tr("View Environment"))
    }

    fun launchAction(
        scope: CoroutineScope,
        request: RecentProjectsRequest.PerformActionForRecentProject,
        client: TypedWebsocketClient<RecentProjectsRequest, RecentProjectsResponse>,
    ) {
        // Takes one snapshot of the model; the launch-method lookup inside the coroutine also
        // reads this snapshot, not a later state.
        val model = projectManager.state.value
        // Only remote projects qualify: an unknown id and a local project both give null, and the
        // request is dropped with a warning.
        val project = model.get(ProjectId(request.projectId)) as? RemoteProject
        if (project == null) {
            Logger.warn { "Can't perform ${request.actionId} for project ${request.projectId}: no such remote project" }
            return
        }
        // The project keeps its environment as "providerId:environmentId"
        val providerId = project.environmentId.value.substringBefore(":")
        // For example, "prov:env1" gives provider "prov" and environment "env1"; a value with no
        // colon gives the whole string to both parts.
        val environmentId = project.environmentId.value.substringAfter(":")
        scope.launch {
            when (request.actionId) {
                CollectLogsAction.id -> {
                    // Logs come from the remote channel of the first remote launch method in the
                    // model's sorted order, or a null channel is passed when the project has none.
                    val channelId = model.sortedLaunchMethods(project.id).filterIsInstance<RemoteToolLaunchMethod>().firstOrNull()?.remoteChannelId
                    remoteDevLogArchiveCollector.collectAllLogs(DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId), channelId)
                }
                ViewEnvironmentAction.id -> uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment(providerId, environmentId))
                else -> Logger.warn { "Unknown action ${request.actionId} for project ${request.projectId}" }
            }
        }
    }
}
