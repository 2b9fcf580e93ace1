/*
 * Starts a coroutine in the given scope that collects the discovery service's connections flow and
 * calls the manager's discovery on each connection in every emitted collection. With
 * collectLatest, a newer emission cancels a pass that has not finished yet.
 */
package com.jetbrains.toolbox.tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class DiscoveryLauncher(
    val scope: CoroutineScope,
    val manager: ToolProcessManagerImpl
) {
    suspend operator fun invoke(processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.Companion.ToolProcessImpl>) {
        // The caller's context elements are added on top of the scope's context for the launched
        // collector.
        scope.launch(currentCoroutineContext()) {
            manager.discoveryService.connectionsFlow.collectLatest { connections ->
                Logger.trace("Discover $connections")
                connections.forEach { connection ->
                    manager.discovery(connection)
                }
            }
        }
    }
}
