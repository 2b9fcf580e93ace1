/*
 * Deploys the Toolbox agent into a dev container, forwards the agent's TCP port through Docker,
 * and opens an RPC client over that forwarded connection. connectImpl starts the agent through the
 * deployer, then handleDeployOutput builds the tunnel, sends the optional auth token, and performs
 * the handshake. The forwarded port, the output-handling coroutine and the RPC client all hang off
 * environmentConnectionScope, while a separate watcher closes the port once
 * environmentConnectionJob ends. A successful handshake yields the raw interfaces, and a failed
 * one throws.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.agent.deployer.RunningAgentData
import com.jetbrains.toolbox.devcontainers.gateway.DockerPortBindingConnector
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.wrapper.AbstractEnvironmentConnection
import com.jetbrains.toolbox.gateway.wrapper.ConnectionResult
import com.jetbrains.toolbox.gateway.wrapper.toRemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.TransportStatistics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Starts the Toolbox agent inside a dev container and connects to it through a forwarded Docker port.
 */
class DevcontainersConnection(private val dockerEngine: DockerEngine,
                              devEnvironment: DevEnvironment,
                              private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
                              private val agentState: MutableStateFlow<AgentState>,
                              private val descriptionState: MutableStateFlow<EnvironmentDescription>,
                              private val dockerToolboxAgentDeployer: DockerToolboxAgentDeployer,
                              private val forcefulDeploy: Boolean,
                              private val clientFactory: RemoteToolboxClientFactory,
                              private val rawInterfacesFactory: RawInterfacesFactory,
                              outerScope: CoroutineScope) :
  AbstractEnvironmentConnection(devEnvironment, agentState, descriptionState, outerScope) {

  /**
   * Starts as null, meaning no statistics yet; transportStats returns this same instance, so a
   * write through either name updates one flow.
   */
  private val transportStatsSource = MutableStateFlow<TransportStatistics?>(null)

  override val transportStats: MutableStateFlow<TransportStatistics?>
    get() = transportStatsSource

  override suspend fun connectImpl(): ConnectionResult {
    // forcefulDeploy is passed straight to the deployer, and the result supplies the agent's
    // container TCP port and an optional auth token.
    val agentData = dockerToolboxAgentDeployer.startAgent(
      devEnvironment.id.environmentId,
      DEV_CONTAINER_DEPLOYMENT_SETTINGS,
      forcefulDeploy
    )

    return handleDeployOutput(agentData)
  }

  private suspend fun handleDeployOutput(agentData: RunningAgentData): ConnectionResult {
    // The same connector is later handed to the raw interfaces, so tunnels opened after connecting
    // go to the same container.
    val tunnelConnector = DockerPortBindingConnector(dockerEngine, devEnvironment.id.environmentId, environmentConnectionScope)

    // Forwards the agent's in-container TCP port; the returned handle owns the binding and must be
    // closed.
    val agentConnectionHandle = tunnelConnector.forwardAgentPort(agentData.tcpPort)
    // Close the forwarded agent port once the environment connection is over.
    GlobalScope.launch {
      try {
        // join returns when the job finishes or is cancelled, and finally also runs if this
        // watcher itself is cancelled, so the close is not skipped.
        environmentConnectionJob.join()
      }
      finally {
        agentConnectionHandle.close()
      }
    }

    val agentConnection = agentConnectionHandle.getAgentConnection()
    val remoteToolProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId = devEnvironmentId.environmentId)
    val authToken = agentData.authToken
    // With no token nothing is written; otherwise the raw bytes go out before the RPC client
    // exists, so they reach the agent ahead of any handshake traffic.
    if (authToken != null) {
      remoteToolProcess.output.write(authToken.toByteArray())
    }

    // Launched rather than awaited, so this two-argument overload runs alongside the handshake
    // instead of delaying it.
    environmentConnectionScope.launch {
      handleDeployOutput(remoteToolProcess, hostName = devEnvironmentId)
    }

    val rpcConnectionResult = clientFactory.create(remoteToolProcess = remoteToolProcess,
                                                   isLightProcessClient = false,
                                                   scope = environmentConnectionScope)
      .connect()

    // A failed handshake throws instead of returning a ConnectionResult, so the error propagates
    // out of connectImpl with the host id and the handshake message.
    val remoteToolboxClient = when (rpcConnectionResult) {
      is RpcConnectionResult.Success -> rpcConnectionResult.client
      is RpcConnectionResult.Failure -> throw IllegalStateException("Handshake failed for host ${devEnvironmentId.environmentId}: " +
                                                                    rpcConnectionResult.handshakeFailure.retrieveErrorMessage())
    }

    return ConnectionResult.Success(
      rawInterfacesFactory.createRawInterfaces(
        devEnvironment = devEnvironment,
        remoteToolboxClient = remoteToolboxClient,
        tunnelConnector = tunnelConnector,
        scope = environmentConnectionScope
      )
    )
  }
}
