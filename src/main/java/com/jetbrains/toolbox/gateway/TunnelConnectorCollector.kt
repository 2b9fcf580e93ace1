/*
 * Adapts a tunnel connector collector to receive RawInterfaces values.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector

import kotlinx.coroutines.flow.FlowCollector

internal class TunnelConnectorCollector(val collector: FlowCollector<HostTunnelConnector?>) :
  FlowCollector<RawInterfaces?> {
  override suspend fun emit(value: RawInterfaces?) {
    // A null RawInterfaces is forwarded as null.
    collector.emit(value?.tunnelConnector)
  }
}
