/*
 * Lets collectors of tunnel connectors read a RawInterfaces flow, doing the mapping through
 * TunnelConnectorCollector.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted RawInterfaces to its tunnel connector
internal class TunnelConnectorFlow(private val source: Flow<RawInterfaces?>) :
  Flow<HostTunnelConnector?> {
  override suspend fun collect(collector: FlowCollector<HostTunnelConnector?>) {
    // Every collect call subscribes to the source anew and suspends while it runs.
    source.collect(TunnelConnectorCollector(collector))
  }
}
