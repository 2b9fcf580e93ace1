/*
 * Keeps a live map from channel id to IDE status and can ask a running IDE to exit. When a new
 * channel id appears in the tool model, a coroutine is started that follows that channel's state
 * and connection list, and it sends (id, status) pairs into a channel flow. Those pairs are folded
 * into one map and shared as a StateFlow. Both status requests and shutdown go through
 * intellijResponseManager, which tries the two response managers in order.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager.TooManyRequestsException
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class IntelliJStatusManagerImpl(
    private val toolManager: ToolManager,
    private val intelliJResponseManager: IntelliJResponseManager,
    private val frontendIntelliJResponseManager: IntelliJResponseManager,
    scope: CoroutineScope,
    private val discoveryService: DiscoveryService,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
) : IntelliJStatusManager {

    /**
     * Each pair is merged into the accumulated map, so a newer pair replaces the older entry for
     * the same id. Sharing starts lazily with the first subscriber, and before that the value is
     * an empty map.
     */
    override val status: StateFlow<Map<ChannelId, IntelliJStatusJson?>> = channelFlow {
        val channelIds = toolManager.model
            .map { it.keys }
            .distinctUntilChanged()
            // Pairs the current ids with the ids that changed since the previous emission
            .runningFold(emptySet<ChannelId>() to emptySet<ChannelId>()) { previous, new ->
                val removed = previous.first - new
                // Only added ids are passed on, so a removed id does not reach
                // listenToToolStatus.
                val added = new - previous.first
                // Example: previous keys {A} and new keys {A, B} give ({A, B}, {B}), so only B
                // gets a listener.
                new to added
            }
            .map { it.second }
            .filterNot { it.isEmpty() }

        channelIds.collect { ids ->
            ids.forEach { listenToToolStatus(it) }
        }
    }.runningFold(emptyMap<ChannelId, IntelliJStatusJson?>()) { previous, new ->
        previous + new
    }
        .stateIn(scope, SharingStarted.Lazily, emptyMap())

    private val responseManagers = flowOf(intelliJResponseManager, frontendIntelliJResponseManager)

    private fun ProducerScope<Pair<ChannelId, IntelliJStatusJson?>>.listenToToolStatus(channelId: ChannelId) {
        // An id with no state flow gets no listener and no entry.
        val statusFlow = toolManager.channelState[channelId] ?: return
        launch {
            // collectLatest cancels the combine for the previous state whenever the channel state
            // changes, so only the newest state is watched.
            statusFlow.collectLatest { channelState ->
                if (channelState !is ChannelState.HoldsInstalledTool) {
                    // A channel without an installed tool is recorded as a null status.
                    send(channelId to null)
                    return@collectLatest
                }
                // Combining with a single Unit makes the transform run again for every new
                // localConnections list.
                combine(
                    flowOf(Unit),
                    discoveryService.localConnections,
                    ConnectionStatusTransform(channelState, channelId, this@IntelliJStatusManagerImpl)
                )
                    .filterNotNull()
                    .collect {
                        send(it)
                    }
            }
        }
    }

    // Runs the request against each response manager in turn and returns the first non-null result
    internal suspend fun <T> intellijResponseManager(func: suspend IntelliJResponseManager.() -> T): T? =
        responseManagers
            .map { func(it) }
            .firstOrNull { it != null }

    /**
     * Returns false only when a response manager throws TooManyRequestsException; other exceptions
     * propagate to the caller.
     */
    override suspend fun shutdown(toolId: ChannelId): Boolean {
        // An unknown id, or a state with no tool instance, is rejected with
        // UnsupportedOperationException.
        val toolState = toolManager.model.value[toolId] ?: throw UnsupportedOperationException()

        val toolInstance = toolState.toToolInstanceOrNull() ?: throw UnsupportedOperationException()

        return try {
            intellijResponseManager {
                // The second response manager is called only when the first returns null, and an
                // exception from the first stops the search.
                postNotificationToIntelliJServer(toolInstance, "exit", IntelliJApiNotification(BuildNumber.ZERO, ""))
            }

            // This is returned even when both response managers gave null.
            true
        } catch (e: TooManyRequestsException) {
            false
        }
    }
}
