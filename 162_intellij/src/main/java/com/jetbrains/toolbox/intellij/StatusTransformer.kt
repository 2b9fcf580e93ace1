/*
 * Turns a list of IDE connections into a flow of per-process status maps. Status events produced
 * inside a channelFlow are accumulated by runningFold into a map keyed by Pid, starting from an
 * empty map.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.runningFold

private class StatusTransformer(private val manager: IntelliJDiscoveryStatusManagerImpl) {
    suspend fun transform(
        collector: FlowCollector<Map<Pid, IntelliJDiscoveryStatusManager.Status>>,
        connections: List<IdeConnection>,
    ) {
        val statusFlow =
            channelFlow(statusCollector(connections, manager))
                .runningFold(mapOf<Pid, IntelliJDiscoveryStatusManager.Status>(), statusFolder())
        // runningFold emits the empty initial map first, then every intermediate map after each
        // event.
        collector.emitAll(statusFlow)
    }
}
