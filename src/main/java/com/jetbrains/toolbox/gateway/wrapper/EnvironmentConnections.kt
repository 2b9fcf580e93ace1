package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import org.tinylog.kotlin.Logger

/**
 * The tunnel connector the contents view provides itself; null when the view forwards no ports.
 */
internal fun getConnector(contentsView: EnvironmentContentsView, devEnvironmentId: DevEnvironmentId): HostTunnelConnector? {
  if (contentsView !is PortForwardingCapableEnvironmentContentsView) return null
  Logger.debug("Using the tunnel connector of the contents view for $devEnvironmentId")
  return contentsView.getHostTunnelConnector()
}

/**
 * Closes the agent connection once its environment connection is over.
 */
internal suspend fun connectionCleanup(agentConnectionHandle: AgentConnectionHandle) {
  Logger.debug("Cleaning up the agent connection")
  agentConnectionHandle.close()
  Logger.debug("Finished cleaning up the agent connection")
}
