package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageData as ResourceImageData

/** A recent project as the IDEs get it, with the tool that opens it. */
internal data class RecentProjectWithAppType(val project: RecentProjectsResponse.RecentProject, val toolId: ToolId)

/** An IDE lists only the remote projects that its own tool opens; an IDE no available tool matches lists none. */
internal fun allowedInCurrentIDEFilter(currentToolId: ToolId?): (RecentProjectWithAppType) -> Boolean =
    { it.toolId == currentToolId }

/** Hands every request of the client to [handle], one after another, until the socket closes. */
internal suspend fun <Request : Any> handleClientRequests(
    client: TypedWebsocketClient<Request, *>,
    handle: suspend (Request) -> Unit,
) {
    for (request in client.incomingMessages) handle(request)
}

/** Tells the client nothing more comes: the socket is closed. */
internal suspend fun TypedWebsocketClient<*, *>.notifyCompleted() = close()

/**
 * The host status of a project is the state of its environment's agent, whatever tool opens it;
 * none while the state is unknown.
 */
internal fun createHostStatus(agentState: AgentState?, launchMethod: LaunchMethod?): RecentProjectsResponse.HostStatus? =
    (agentState as? StandardAgentState)?.let { RecentProjectsResponse.HostStatus.valueOf(it.name) }

/** Open in the IDE: being prepared, working or ready. */
internal fun ProjectStatus?.isOpened(): Boolean =
    this == ProjectStatus.PREPARING || this == ProjectStatus.WORKING || this == ProjectStatus.READY

internal fun IconSet.toModel(): RecentProjectsResponse.Icon =
    RecentProjectsResponse.Icon(light?.toDataUri(), dark?.toDataUri())

internal fun ImageResource.toModel(): RecentProjectsResponse.Icon =
    RecentProjectsResponse.Icon(readImageData(false)?.toDataUri(), readImageData(true)?.toDataUri())

private fun ImageData.toDataUri(): String = DataUri.from(type.mediaType.presentation(), content).value

private fun ResourceImageData.toDataUri(): String =
    DataUri.from(if (type == ImageType.PNG) "image/png" else "image/svg+xml", bytes).value
