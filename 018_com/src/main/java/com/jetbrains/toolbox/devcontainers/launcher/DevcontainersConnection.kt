/*
 * Connects to a dev container by starting a Toolbox agent inside it, forwarding the agent's TCP
 * port through Docker port binding, and running an RPC handshake over that forwarded stream.
 * connectImpl starts the agent and hands its data to handleDeployOutput. handleDeployOutput builds
 * the transport, writes any auth token first and publishes transport statistics. It then turns a
 * successful handshake into raw interfaces built on the same tunnel connector. The forwarded port
 * stays open until the inherited connectionJob ends, and transportStats reports default statistics
 * until a transport exists.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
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
import com.jetbrains.toolbox.rpc.RemoteToolboxClient
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.TransportStatistics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DevcontainersConnection(private val dockerEngine: DockerEngine,
                                      devEnvironment: DevEnvironment,
                                      devEnvironmentFeatures: List<DevEnvironmentFeature>,
                                      private val agentState: MutableStateFlow<AgentState>,
                                      private val descriptionState: MutableStateFlow<EnvironmentDescription>,
                                      private val dockerToolboxAgentDeployer: DockerToolboxAgentDeployer,
                                      private val forcefulDeploy: Boolean,
                                      private val clientFactory: RemoteToolboxClientFactory,
                                      private val rawInterfacesFactory: RawInterfacesFactory,
                                      outerScope: CoroutineScope,


                                       ) : AbstractEnvironmentConnection(devEnvironment, agentState, descriptionState, outerScope) {

  /**
   * Starts the agent for this environment's id with the fixed dev container settings, passing
   * forcefulDeploy through; an exception from deployment propagates out of the connect attempt.
   */
  override suspend fun connectImpl(): ConnectionResult {
      val agentData = dockerToolboxAgentDeployer.startAgent(
        devEnvironment.id.environmentId,
        DEV_CONTAINER_DEPLOYMENT_SETTINGS,
        forcefulDeploy
      )

    return handleDeployOutput(agentData)
  }

  private suspend fun handleDeployOutput(agentData: RunningAgentData): ConnectionResult {
    // The connector is bound to this connection's scope and is reused for the raw interfaces
    // below, so port forwarding for the agent and later features goes through one instance.
    val tunnelConnector = DockerPortBindingConnector(dockerEngine, devEnvironment.id.environmentId, this.scope)

    val agentConnectionHandle = tunnelConnector.forwardAgentPort(agentData.tcpPort)
    // close the forwarded agent port once the connection job has finished
    GlobalScope.launch {
      try {
        connectionJob.join()
      }
      finally {
        agentConnectionHandle.close()
      }
    }

    val agentConnection: AgentConnection = agentConnectionHandle.getAgentConnection()
    val remoteToolProcess: RemoteToolboxProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)

    // The token, if present, is written as UTF-8 bytes before the RPC client is created, so it is
    // the first data sent to the agent on this stream.
    agentData.authToken?.let { token ->
      remoteToolProcess.output.write(token.toByteArray())
    }

    // Setting this switches transportStats from default statistics to this process's live
    // statistics.
    transportStatsSource.value = remoteToolProcess.transportStats

    val client: RemoteToolboxClient = clientFactory.create(remoteToolProcess, false, scope)
    val connectionResult = client.connect()

    return when (connectionResult) {
      is RpcConnectionResult.Failure -> {
        // error throws IllegalStateException, so a failed handshake leaves this method as an
        // exception carrying the host id and handshake message, not as a returned result.
        error(
          "Handshake failed for host ${devEnvironmentId.environmentId}: ${connectionResult.handshakeFailure.retrieveErrorMessage()}")
      }

      is RpcConnectionResult.Success -> {
        val rpcClient = connectionResult.client
        val rawInterfaces =
          rawInterfacesFactory.createRawInterfaces(devEnvironment, rpcClient, tunnelConnector, scope)

        return ConnectionResult.Success(rawInterfaces)
      }
    }
  }

  private val devEnvironmentFeatures: List<DevEnvironmentFeature> = devEnvironmentFeatures
  /**
   * Null until handleDeployOutput stores the process statistics flow.
   */
  private val transportStatsSource = MutableStateFlow<StateFlow<TransportStatistics>?>(null)

  /**
   * flatMapState follows whichever inner flow is current; while the holder is null it emits a
   * single default TransportStatistics value.
   */
  override val transportStats: StateFlow<TransportStatistics> = transportStatsSource.flatMapState { statsFlow ->
    statsFlow ?: SingleStateFlow(TransportStatistics())
  }


}
