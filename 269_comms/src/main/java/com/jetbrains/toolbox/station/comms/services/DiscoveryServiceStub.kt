/*
 * Stands in for IDE discovery by reporting no connections and no status updates.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

internal class DiscoveryServiceStub : DiscoveryService {
    init {
        Logger.info("Creating discovery service stub")
    }

    /**
     * Each read builds a new state flow that holds an empty list.
     */
    override val connectionsFlow: StateFlow<List<IdeConnection>>
        get() = SingleStateFlow(emptyList())

    /**
     * Returns a new shared flow with no replay, kept nowhere in this class and never emitted to
     * here, so collectors receive nothing.
     */
    fun ideStatus(connection: IdeConnection): SharedFlow<IdeStatus> = MutableSharedFlow()
}
