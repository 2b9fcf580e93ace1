/*
 * Tracks the reported status of each connected IDE process by pid and can ask one of those
 * processes to exit. The status flow takes each connection list from the discovery service and
 * starts one listener per connection. It folds every (pid, status) pair into a map and shares it
 * lazily in the given scope. A new connection list cancels the old listeners and starts again from
 * an empty map. Shutdown finds the connection by pid in the current list and sends a forced exit
 * request through the client provider.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager.Status
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

class IntelliJDiscoveryStatusManagerImpl(
    @VisibleForTesting
    internal val discoveryService: DiscoveryService,

    @VisibleForTesting
    internal val toolManager: ToolManager,

    private val clientProvider: ToolboxStationServicesClientProvider,
    scope: CoroutineScope
) : IntelliJDiscoveryStatusManager {

    /**
     * The coroutineScope wrapper means this call returns only after any coroutines started inside
     * it finish.
     */
    @VisibleForTesting
    internal suspend fun SendChannel<Pair<Pid, Status>>.listenToToolStatus(
        conn: IdeConnection
    ) {
        coroutineScope {
            listenToToolStatusBlock(conn, toolManager, this@listenToToolStatus)
        }
    }

    // Restarts listening for every new set of connections and folds the reported statuses per pid.
    override val status: StateFlow<Map<Pid, Status>> =
        discoveryService.connectionsFlow
            .flatMapLatest { connections ->
                channelFlow {
                    // Each connection listens in its own coroutine, so their pairs arrive
                    // interleaved. A later pair for the same pid replaces the earlier one: (p1,
                    // A), (p2, B), (p1, C) folds to {p1: C, p2: B}.
                    connections.forEach { conn ->
                        launch { listenToToolStatus(conn) }
                    }
                }.runningFold(emptyMap<Pid, Status>()) { acc, (pid, toolStatus) -> acc + (pid to toolStatus) }
            }
            .stateIn(scope, SharingStarted.Lazily, emptyMap())

    /**
     * Returns false when no current connection has this pid or the request throws, and true once
     * the request returns.
     */
    override suspend fun shutdown(toolId: Pid): Boolean {
        val conn =
            discoveryService.connectionsFlow.value.firstOrNull { it.pid == toolId.value } ?: run {
                Logger.warn("No connection found for pid ${toolId}")
                return false
            }

        return try {
            clientProvider.clientFor(conn).request(
                IdeExitService,
                IdeExitRequest(
                    force = true,
                    restartIde = false,
                    updateIfAvailable = false
                )
            )
            return true
        } catch (e: Throwable) {
            // If the coroutine was cancelled, this rethrows the cancellation instead of logging it
            // as a failed shutdown.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Shutdown failed")
            false
        }
    }
}
