/*
 * Publishes a live map from tool channel id to the status each installed IntelliJ tool reports,
 * and asks such tools to exit. The status flow watches the tool model for newly appearing ids and
 * launches one polling coroutine per id inside a shared channelFlow. Every emitted pair is folded
 * into an accumulating map, exposed as a StateFlow that starts lazily on the given scope. While
 * discovery reports an open connection to the same installation directory, polling is skipped and
 * the entry becomes null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class IntelliJStatusManagerImpl(
    private val toolManager: ToolManager,
    private val intelliJResponseManager: IntelliJResponseManager,
    scope: CoroutineScope,
    private val discoveryService: DiscoveryService,
    private val backgroundTaskScheduler: BackgroundTaskScheduler
) : IntelliJStatusManager {

    /**
     * Keys are only ever added to the map. A channel that is uninstalling or connected keeps its
     * key, with a null value.
     */
    override val status: StateFlow<Map<ChannelId, IntelliJStatusJson?>> = channelFlow<Pair<ChannelId, IntelliJStatusJson?>> {
        // The fold pairs each key set with the previous one, so only new ids start listeners. For
        // example, {A} followed by {A,B} yields {B}. An id that is removed and later re-added
        // starts another listener.
        toolManager.model
            .map { it.keys }
            .distinctUntilChanged()
            .runningFold(setOf<ChannelId>() to setOf<ChannelId>()) { (_, previousIds), currentIds ->
                previousIds to currentIds
            }
            // only channels that appeared since the previous model
            .map { (previousIds, currentIds) -> currentIds - previousIds }
            .filterNot { it.isEmpty() }
            .collect { newIds ->
                newIds.forEach { listenToToolStatus(it) }
            }
    }
        .runningFold(mapOf<ChannelId, IntelliJStatusJson?>()) { prevMap, (channelId, status) ->
            prevMap + (channelId to status)
        }
        .stateIn(scope, SharingStarted.Lazily, mapOf())

    /**
     * Starts listening for status changes for the given channelId.
     */
    private fun ProducerScope<Pair<ChannelId, IntelliJStatusJson?>>.listenToToolStatus(channelId: ChannelId) {
        // A channel without a state flow gets no listener and never appears in the map.
        val channelStateFlow = toolManager.channelState[channelId] ?: return
        // The coroutine is a child of the producer scope, so it runs until the status flow is
        // cancelled or takeWhile ends it.
        launch {
            Logger.info("Listening for tool status ${channelStateFlow.value?.let { it.channel displayNameWithVersion it.tool }}")

            // A null state ends listening for good. flatMapLatest cancels the running ticker
            // whenever a new installed-tool state arrives.
            channelStateFlow
                .takeWhile { it != null }
                .filter { it is ChannelState.HoldsInstalledTool }
                .flatMapLatest { channelState ->
                    if (channelState is ChannelState.Uninstalling) {
                        // Emits a single null entry, which clears the shown status during
                        // uninstall.
                        flow { emit(channelId to null) }
                    } else {
                        // Sends one Unit per run of the repeating task, so each run triggers a new
                        // status request.
                        val ticker = channelFlow<Unit> {
                            backgroundTaskScheduler.runRepeatingTask(
                                BackgroundTaskScheduler.TaskSchedule.Relaxed(5.seconds, 10.seconds),
                                BackgroundTaskScheduler.TaskSchedule.Disabled
                            ) { send(Unit) }
                        }
                        // Recomputes on every tick and every change to the connection list, once
                        // both have emitted at least once.
                        combine(ticker, discoveryService.connectionsFlow) { _, connections ->
                            val toolInstance = (channelState as ChannelState.HoldsInstalledTool).toToolInstance()
                            // Matches a connection by comparing okio paths of the installation
                            // directory.
                            val connection =
                                connections.firstOrNull { it.intelliJToolInformation?.installationDirectory?.toPath() == toolInstance.channel.installationDirectory }

                            if (connection != null) {
                                // don't ask IntelliJ for its status if there is an open connection
                                return@combine channelId to null
                            }

                            try {
                                val response = intelliJResponseManager.getDataFromIntelliJServer(
                                    toolInstance, "status"
                                )

                                // A null response is stored as a null status.
                                channelId to response?.ideStatus
                            } catch (e: IntelliJResponseManager.TooManyRequestsException) {
                                // A rate-limited request yields null, which filterNotNull drops,
                                // so the map keeps its previous value.
                                null
                            }
                        }
                    }
                }
                .filterNotNull()
                .collectLatest { send(it) }
        }
    }

    /**
     * Return true only if a shutdown request was in flight to IntelliJ.
     * Return false if IntelliJ rate limited us.
     */
    override suspend fun shutdown(toolId: ChannelId): Boolean {
        // Reads the current model snapshot once, without waiting for updates.
        val channelState = toolManager.model.value[toolId]
        // An unknown id, or a state with no tool instance, throws.
        val toolInstance = channelState?.toToolInstanceOrNull() ?: throw UnsupportedOperationException()

        try {
            intelliJResponseManager.postNotificationToIntelliJServer(
                toolInstance,
                "exit",
                IntelliJApiNotification(BuildNumber.ZERO, "")
            )
        } catch (e: IntelliJResponseManager.TooManyRequestsException) {
            // A rate-limited request reports false instead of throwing.
            return false
        }

        return true
    }
}
