/*
 * Serves IDE update requests over a websocket by bridging each connected IDE to the tool manager's
 * channel for that IDE. Incoming messages are read in order: a check request starts a coroutine
 * that streams every channel state change back as an update response, and an install request asks
 * the tool manager to update the channel. The per-connection collector job is the only state kept
 * between messages.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.updates.UpdateInfo
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.IdeConnection
import com.intellij.station.comms.services.StationWebsocketServiceHandler
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Handles IDE update operations for the JetBrains Client.
 * Allows JB Client to check for IDE updates and install them.
 */
class IdeUpdatesHandler(
    private val toolManager: ToolManager,
    discovery: DiscoveryService
) : StationWebsocketServiceHandler<IdeUpdatesRequest, IdeUpdatesResponse>(discovery) {

    /**
     * Binds this handler to the update service's request and response types.
     */
    override val metaInfo: ServiceMetaInfo<IdeUpdatesRequest, IdeUpdatesResponse> = IdeUpdatesMetaInfo

    override fun connected(
        clientScope: CoroutineScope,
        client: TypedWebsocketClient<IdeUpdatesRequest, IdeUpdatesResponse>,
        fromIde: IdeConnection
    ) {
        clientScope.launch {
            var updatesJob: Job? = null
            // Runs until the incoming channel closes, handling one message at a time in arrival
            // order.
            for (it in client.incomingMessages) {
                when (it) {
                    is IdeUpdatesRequest.CheckForUpdates, IdeUpdatesRequest.Check -> {
                        Logger.info("Client requested IDE updates check")
                        // Each check request replaces the previous collector, so every later
                        // state change is sent once.
                        updatesJob?.cancel()
                        // The collector is launched as a child of this coroutine, so cancelling it
                        // on the next check also stops the inner collection.
                        updatesJob = launch { subscribeForUpdates(fromIde, client) }
                    }

                    is IdeUpdatesRequest.InstallUpdate, IdeUpdatesRequest.Install -> {
                        Logger.info("Client requested IDE update installation")
                        // The install runs in its own coroutine, so the loop keeps reading
                        // messages, and a later check request does not cancel it.
                        runUpdate(fromIde)
                    }
                }
            }
        }
    }

    private fun CoroutineScope.runUpdate(ideConnection: IdeConnection): Job = launch {
        // An IDE with no known channel is ignored, and no response is sent to the client.
        toolManager.tryFindChannelId(ideConnection)?.let {
            Logger.debug { "Starting IDE update for channel $it" }
            toolManager.update(it)
        }
    }

    /**
     * Returns after launching the collector; the responses are sent from that child coroutine.
     */
    private fun CoroutineScope.subscribeForUpdates(
        ideConnection: IdeConnection,
        client: TypedWebsocketClient<IdeUpdatesRequest, IdeUpdatesResponse>
    ) {
        toolManager.tryFindChannelId(ideConnection)?.let {
            // A channel with no state flow also leaves the client without any response.
            toolManager.channelState[it]?.let { channelState ->
                launch {
                    channelState.collect { state ->
                        val response = state.toUpdateResponse()
                        Logger.debug { "Tool state changed (${state::class.java.name}), sending response to the client ($response)" }
                        client.send(response)
                    }
                }
            }
        }
    }

    /**
     * Converts internal channel state into update response for the client.
     */
    private fun ChannelState.toUpdateResponse(): IdeUpdatesResponse = when (this) {
        is ChannelState.Idle -> changeOptions.update?.build?.let {
            // An idle channel counts as having an update only when its change options carry an
            // update build.
            IdeUpdatesResponse.UpdateAvailable(UpdateInfo(it.displayName, it.version.name))
        } ?: IdeUpdatesResponse.NoUpdates

        is ChannelState.Downloading, is ChannelState.Verifying, is ChannelState.Unpacking,
        is ChannelState.PatchDownloading -> {
            (this as ChannelState.HasTargetBuild).let {
                // The four download-phase states are all reported as downloading, named by the
                // target build.
                IdeUpdatesResponse.UpdateDownloading(UpdateInfo(it.build.displayName, it.build.version.name))
            }
        }

        is ChannelState.UpdatePending -> IdeUpdatesResponse.UpdateReadyToInstall(
            UpdateInfo(build.displayName, build.version.name)
        )

        else -> IdeUpdatesResponse.NoUpdates
    }
}
