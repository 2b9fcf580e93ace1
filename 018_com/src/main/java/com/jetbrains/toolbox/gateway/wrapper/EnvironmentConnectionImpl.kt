/*
 * Connects to a remote development environment and builds raw interfaces over an RPC client to its
 * agent. connectImpl drives the flow: getRpcClient picks a route by contents view type, either an
 * agent connection handle from the view or an SSH connection followed by a deploy process.
 * handleAgentConnection then schedules cleanup and picks a tunnel connector, and
 * establishRpcConnection runs the handshake. Success and failure are reported as usage counters,
 * with failure causes mapped from exception types. The agent handle is closed once connectionJob
 * ends, and the RPC client's job cancels connectionJob when it completes, so the two lifetimes end
 * together.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.fus.Fus.Counters
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.RpcError
import com.jetbrains.toolbox.gateway.RpcError.HandshakeFailed
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.deploy.DeployProcess.DeploymentOutputs
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.ConnectionError.CompositeError
import com.jetbrains.toolbox.gateway.error.ConnectionError.ConnectionRefused
import com.jetbrains.toolbox.gateway.error.ConnectionError.ConnectionTimeout
import com.jetbrains.toolbox.gateway.error.ConnectionError.HostUnreachable
import com.jetbrains.toolbox.gateway.error.ConnectionError.UnresolvedHostname
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.model.HandshakeResult

import java.util.concurrent.CancellationException

import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

class EnvironmentConnectionImpl(
  devEnvironment: DevEnvironment,
  private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
  private val contentsView: EnvironmentContentsView,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  private val forcedDeployTarget: DeploymentTarget,
  private val redeploy: Boolean,
  private val outerScope: CoroutineScope,
  private val deployProcess: DeployProcess,
  private val sshConnectionService: SshConnectionService,
  private val clientFactory: RemoteToolboxClientFactory,
  private val rawInterfacesFactory: RawInterfacesFactory,
  private val statisticsManager: StatisticsManager,
) : AbstractEnvironmentConnection(devEnvironment, agentState, descriptionState, outerScope) {

  /**
   * Holds the transport statistics flow of the current remote process. It stays null until
   * establishRpcConnection sets it.
   */
  private val transportStatsFlowSource = MutableStateFlow<StateFlow<TransportStatistics>?>(null)
  /**
   * flatMapState follows whichever inner flow is current, so subscribers keep one stable flow
   * while it switches from the empty placeholder statistics to the live ones.
   */
  override val transportStats: StateFlow<TransportStatistics> =
    transportStatsFlowSource.flatMapState { s -> s ?: SingleStateFlow(TransportStatistics()) }

  /**
   * Maps a failure to one error category and reports one counter. A CompositeError is flattened
   * recursively instead, so it reports one counter per nested error and none for the composite
   * itself.
   */
  private fun logConnectionFailure(ex: Throwable) {
    val errorReportType = when (ex) {
      is DeployError.DeployTimeout -> RemoteDevEnvironmentConnectionError.TIMEOUT
      is DeployError.UntarError -> RemoteDevEnvironmentConnectionError.AGENT_UNTAR_ISSUE
      is DeployError.UploadError -> RemoteDevEnvironmentConnectionError.AGENT_UPLOAD_ISSUE
      is DeployError.DownloadError -> RemoteDevEnvironmentConnectionError.AGENT_DOWNLOAD_ISSUE
      is DeployError.JavaIsMissingError -> RemoteDevEnvironmentConnectionError.JAVA_MISSING
      is DeployError.LaunchError -> RemoteDevEnvironmentConnectionError.AGENT_LAUNCH_ISSUE
      is DeployError.SshDeployFailed -> RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
      is DeployError.NoDiskSpace -> RemoteDevEnvironmentConnectionError.NO_DISK_SPACE
      is DeployError.SelfCheckError -> RemoteDevEnvironmentConnectionError.AGENT_SELF_CHECK_FAILED
      is ConnectionRefused -> RemoteDevEnvironmentConnectionError.CONNECTION_REFUSED
      is ConnectionTimeout -> RemoteDevEnvironmentConnectionError.CONNECTION_TIMEOUT
      is ConnectionError.AuthenticationError -> RemoteDevEnvironmentConnectionError.SSH_AUTH_ISSUE
      is HostUnreachable -> RemoteDevEnvironmentConnectionError.HOST_UNREACHABLE
      is UnresolvedHostname -> RemoteDevEnvironmentConnectionError.UNRESOLVED_HOSTNAME
      is ConnectionError.TooWidePermissions -> RemoteDevEnvironmentConnectionError.SSH_TOO_WIDE_PERMISSIONS
      is ConnectionError.InaccessibleFile -> RemoteDevEnvironmentConnectionError.SSH_INACCESSIBLE_FILE
      is ConnectionError.HostKeyVerificationFailed -> RemoteDevEnvironmentConnectionError.SSH_HOST_KEY_VERIFICATION_FAILED
      is ConnectionError.NonZeroExitCode -> RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
      is ConnectionError.SshAgentConflict -> RemoteDevEnvironmentConnectionError.SSH_AGENT_CONFLICT
      is CompositeError -> {
        // The return leaves the function from inside the when, so the report below never runs for
        // the composite wrapper.
        ex.errors.forEach(::logConnectionFailure)
        return
      }

      is RpcError.HandshakeFailed -> RemoteDevEnvironmentConnectionError.INCOMPATIBLE_AGENT
      is CancellationException -> RemoteDevEnvironmentConnectionError.CANCELLED
      else -> RemoteDevEnvironmentConnectionError.UNSPECIFIED
    }

    // The tags match the success counter in connectImpl, apart from cause versus duration, so
    // failures and successes can be compared per provider, environment and connection type.
    statisticsManager.logger.logVararg(Counters.RemoteDev.environmentConnectionFailed) {
      setPluginId(devEnvironmentId.providerId)
      setEnvironmentId(devEnvironmentId.environmentId)
      setCause(errorReportType)
      setConnectionType(getFusConnectionType())
    }
  }

  /**
   * The agent-connection check comes first, the same order getRpcClient uses. A view implementing
   * both traits is therefore reported as AGENT_CONNECTION, which matches the route actually taken.
   */
  private fun getFusConnectionType(): RemoteDevConnectionType {
    return when (contentsView) {
      is AgentConnectionBasedEnvironmentContentsView -> RemoteDevConnectionType.AGENT_CONNECTION
      is SshEnvironmentContentsView -> RemoteDevConnectionType.SSH
      else -> RemoteDevConnectionType.UNKNOWN
    }
  }

  override suspend fun connectImpl(): ConnectionResult {
    try {
      // The measured duration covers everything inside the block: SSH connect, deploy, handshake
      // and raw interface creation. Failures are not timed, because the exception leaves the
      // block.
      val value = measureTimedValue {
        val rpcClient = getRpcClient(redeploy)
        // When the RPC client's job completes for any reason, connectionJob is cancelled. That in
        // turn lets the cleanup coroutine in handleAgentConnection close the agent handle.
        rpcClient.first.coroutineContext.job
          .invokeOnCompletion {
            connectionJob.cancel()
          }

        rawInterfacesFactory.createRawInterfaces(devEnvironment, rpcClient.first, rpcClient.second, outerScope)
      }
      statisticsManager.logger.logVararg(Counters.RemoteDev.environmentConnected) {
        setPluginId(devEnvironmentId.providerId)
        setEnvironmentId(devEnvironmentId.environmentId)
        setDuration(value.duration.inWholeMilliseconds)
        setConnectionType(getFusConnectionType())
      }

      return ConnectionResult.Success(value.value)
    } catch (ex: Throwable) {
      // Every failure is reported, including those that end up returned as Redeploy below.
      logConnectionFailure(ex)
      // A redeploy result is only offered when this attempt was not already a redeploy, so a
      // failed redeploy rethrows instead of looping. For example, a HandshakeResult.Error with
      // supportsRedeploy true returns Redeploy on the first attempt, but the same error with
      // redeploy true is thrown.
      if (!redeploy) {
        when (ex) {
          is HandshakeFailed -> {
            // An agent-reported Error relies on the view's supportsRedeploy, while a ClientFailure
            // carries its own redeploy flag. Any other handshake result falls through and is
            // rethrown.
            when (val failedHandshake = ex.failedHandshake) {
              is HandshakeResult.Error ->
                if (contentsView.supportsRedeploy) return ConnectionResult.Redeploy

              is HandshakeResult.ClientFailure ->
                if (failedHandshake.redeploy) return ConnectionResult.Redeploy

              else -> {}
            }
          }

          else -> {}
        }
      }

      throw ex
    }
  }

  private suspend fun getRpcClient(redeploy: Boolean): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    when (contentsView) {
      is AgentConnectionBasedEnvironmentContentsView -> {
        val connector = getConnector(contentsView, devEnvironmentId)
        // If the view offers no connector, this throws IllegalStateException, which
        // logConnectionFailure reports as UNSPECIFIED.
        checkNotNull(connector) { "$devEnvironmentId contents view doesn't provide HostTunnelConnector" }
        // The redeploy flag is passed on so the view itself decides whether to redeploy its agent.
        val connectionHandle = contentsView.getAgentConnectionHandle(redeploy)
        return handleAgentConnection(connectionHandle, connector)
      }

      is SshEnvironmentContentsView -> {
        val sshConnectionInfo = contentsView.getConnectionInfo()
        //if we don't know the deployment target yet, use the forced one
        val resolvedDeploySettings = when (contentsView.deploymentSettings.deploymentTarget) {
          // Only a null target is replaced, and copy keeps every other deployment setting
          // unchanged.
          null -> contentsView.deploymentSettings.copy(deploymentTarget = forcedDeployTarget)
          else -> contentsView.deploymentSettings
        }

        val sshConnectionResult = sshConnectionService.connect(devEnvironmentId, sshConnectionInfo)
        val deployInputs = DeployProcess.DeploymentInputs(
          devEnvironmentId.environmentId,
          sshConnectionResult,
          agentState,
          descriptionState,
          resolvedDeploySettings,
          redeploy
        )
        // The deploy receives the caller's coroutine context along with its inputs. Its outputs
        // feed the same agent-connection path as the other route.
        val deployOutput = deployProcess.startDeploy(deployInputs, coroutineContext)
        return handleDeployOutput(deployOutput)
      }

      //only a ManualEnvironmentContentsView was returned
      is ManualEnvironmentContentsView -> error("Contents view should implement at least one trait other than ManualEnvironmentContentsView")

      else -> error("${contentsView.javaClass} doesn't implement proper EnvironmentContentsView interfaces")
    }
  }

  private suspend fun handleDeployOutput(deployOutput: DeploymentOutputs): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    val agentConnection = deployOutput.agentConnectionHandle
    val rawTunnelConnector = deployOutput.tunnelConnector
    return handleAgentConnection(agentConnection, rawTunnelConnector)
  }

  private suspend fun handleAgentConnection(
    agentConnectionHandle: AgentConnectionHandle,
    rawTunnelConnector: HostTunnelConnector,
  ): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    // The cleanup is launched in GlobalScope on the IO dispatcher, so it is not tied to the
    // caller's scope. It is registered before the handshake, so the handle is closed once
    // connectionJob ends, whether or not the handshake succeeds.
    GlobalScope.launch(Dispatchers.IO + CoroutineName("Connection cleanup $devEnvironmentId")) {
      connectionJob.join()
      Logger.debug("Cleaning up the connection in environment $devEnvironmentId")
      agentConnectionHandle.close()
      Logger.debug("Finished cleaning up the connection in environment $devEnvironmentId")
    }

    // A connector from the view takes precedence over the one passed in. On the agent-connection
    // route both come from getConnector, so the result is the same connector.
    val tunnelConnector = getConnector(contentsView, devEnvironmentId) ?: rawTunnelConnector
    val client = establishRpcConnection(agentConnectionHandle)
    return Pair(client, tunnelConnector)
  }

  private suspend fun establishRpcConnection(agentConnectionHandle: AgentConnectionHandle): ToolboxKrpcClient {
    val agentConnection = agentConnectionHandle.getAgentConnection()
    val remoteProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)
    // Statistics are published before the handshake, so transportStats reflects traffic even while
    // the connection is still being set up.
    transportStatsFlowSource.value = remoteProcess.transportStats
    val tool = when {
      Build.isSNAPSHOT -> clientFactory.create(remoteProcess, contentsView.supportsRedeploy, scope)
      else -> clientFactory.create(remoteProcess, contentsView.supportsRedeploy, scope)
    }

    // The when covers both RpcConnectionResult cases, and each branch either returns or throws.
    when (val handshakeResult = tool.connect()) {
      is RpcConnectionResult.Failure -> {
        Logger.warn("Handshake failed for host ${devEnvironmentId.environmentId}: ${handshakeResult.handshakeFailure.retrieveErrorMessage()}")
        // HandshakeFailed carries the feature list and the handshake failure. connectImpl inspects
        // that failure to decide between Redeploy and rethrowing.
        throw HandshakeFailed(devEnvironmentFeatures, handshakeResult.handshakeFailure)
      }

      is RpcConnectionResult.Success -> {
        return handshakeResult.client
      }
    }
  }
}
