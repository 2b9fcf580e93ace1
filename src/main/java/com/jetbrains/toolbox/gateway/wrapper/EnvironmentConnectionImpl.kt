/*
 * Connects to a remote development environment, returns RPC-backed interfaces for it, and records
 * success or failure in usage statistics. connectImpl gets an RPC client and tunnel connector from
 * getRpcClient, which either takes an agent connection handle straight from the contents view or
 * first opens SSH and runs the deploy process. Both paths meet in handleAgentConnection, which
 * arms a cleanup watcher on environmentConnectionScope and then performs the handshake in
 * establishRpcConnection. Transport statistics from the remote process are mirrored into
 * transportStats while that scope lives. A failed handshake on a first attempt can become a
 * Redeploy result instead of an exception.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.WithDeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.RpcError
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.model.HandshakeResult

import java.util.concurrent.CancellationException

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

/**
 * The redeploy flag marks an attempt that already asks for a fresh agent, so a handshake failure
 * is rethrown instead of producing another Redeploy; agentState and descriptionState are shared
 * with the base class and handed to the deploy process, which updates them during SSH deployment.
 */
internal class EnvironmentConnectionImpl(
    devEnvironment: DevEnvironment,
    private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
    private val contentsView: EnvironmentContentsView,
    private val agentState: MutableStateFlow<AgentState>,
    private val descriptionState: MutableStateFlow<EnvironmentDescription>,
    private val forcedDeployTarget: DeploymentTarget,
    private val redeploy: Boolean,
    // Main scope to launch background jobs.
    private val outerScope: CoroutineScope,
    private val deployProcess: DeployProcess,
    private val clientFactory: RemoteToolboxClientFactory,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private val statisticsManager: StatisticsManager,
    private val sshClient: SshClient
) : AbstractEnvironmentConnection(devEnvironment, agentState, descriptionState, outerScope) {
    /**
     * Stays null until the remote process publishes its first statistics value.
     */
    private val _transportStats = MutableStateFlow<TransportStatistics?>(null)
    override val transportStats: MutableStateFlow<TransportStatistics?> = _transportStats

    /**
     * Maps the exception type to a statistics cause, using UNSPECIFIED for any type not listed;
     * for example a CompositeError holding a DeployTimeout and an AuthenticationError logs two
     * events, TIMEOUT and SSH_AUTH_ISSUE, and none for the composite itself.
     */
    private fun logConnectionFailure(ex: Throwable) {
        val cause = when(ex) {
            is DeployError.DeployTimeout -> FusEnums.RemoteDevEnvironmentConnectionError.TIMEOUT
            is DeployError.UntarError -> FusEnums.RemoteDevEnvironmentConnectionError.AGENT_UNTAR_ISSUE
            is DeployError.UploadError -> FusEnums.RemoteDevEnvironmentConnectionError.AGENT_UPLOAD_ISSUE
            is DeployError.DownloadError -> FusEnums.RemoteDevEnvironmentConnectionError.AGENT_DOWNLOAD_ISSUE
            is DeployError.JavaIsMissingError -> FusEnums.RemoteDevEnvironmentConnectionError.JAVA_MISSING
            is DeployError.LaunchError -> FusEnums.RemoteDevEnvironmentConnectionError.AGENT_LAUNCH_ISSUE
            is DeployError.SshDeployFailed -> FusEnums.RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
            is DeployError.NoDiskSpace -> FusEnums.RemoteDevEnvironmentConnectionError.NO_DISK_SPACE
            is DeployError.SelfCheckError -> FusEnums.RemoteDevEnvironmentConnectionError.AGENT_SELF_CHECK_FAILED
            is  ConnectionError.ConnectionRefused -> FusEnums.RemoteDevEnvironmentConnectionError.CONNECTION_REFUSED
            is  ConnectionError.ConnectionTimeout -> FusEnums.RemoteDevEnvironmentConnectionError.CONNECTION_TIMEOUT
            is  ConnectionError.AuthenticationError -> FusEnums.RemoteDevEnvironmentConnectionError.SSH_AUTH_ISSUE
            is  ConnectionError.HostUnreachable -> FusEnums.RemoteDevEnvironmentConnectionError.HOST_UNREACHABLE
            is ConnectionError.UnresolvedHostname -> FusEnums.RemoteDevEnvironmentConnectionError.UNRESOLVED_HOSTNAME
            is  ConnectionError.TooWidePermissions -> FusEnums.RemoteDevEnvironmentConnectionError.SSH_TOO_WIDE_PERMISSIONS
            is  ConnectionError.InaccessibleFile -> FusEnums.RemoteDevEnvironmentConnectionError.SSH_INACCESSIBLE_FILE
            is  ConnectionError.HostKeyVerificationFailed -> FusEnums.RemoteDevEnvironmentConnectionError.SSH_HOST_KEY_VERIFICATION_FAILED
            is  ConnectionError.NonZeroExitCode -> FusEnums.RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
            is  ConnectionError.SshAgentConflict -> FusEnums.RemoteDevEnvironmentConnectionError.SSH_AGENT_CONFLICT
            is  ConnectionError.CompositeError -> {
                // Each wrapped error is logged on its own, and nested composites recurse the same
                // way.
                ex.errors.forEach { logConnectionFailure(it) }
                // Returning here skips the event below, so a composite never produces a cause of
                // its own.
                return
            }
            is  RpcError.HandshakeFailed -> FusEnums.RemoteDevEnvironmentConnectionError.INCOMPATIBLE_AGENT
            is CancellationException -> FusEnums.RemoteDevEnvironmentConnectionError.CANCELLED
            else -> FusEnums.RemoteDevEnvironmentConnectionError.UNSPECIFIED
        }
        // Each event carries the provider's plugin id, the environment id, the chosen cause and
        // the connection type.
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnectionFailed){
            pluginId = devEnvironmentId.providerId.fusId
            environmentId = devEnvironmentId.environmentId
            this.cause = cause
            connectionType = fusConnectionType
        }
    }
    /**
     * Checked in the same order as getRpcClient, so a view that implements both traits is reported
     * as AGENT_CONNECTION, matching the path it actually takes.
     */
    private val fusConnectionType get() = when (contentsView) {
        is AgentConnectionBasedEnvironmentContentsView -> FusEnums.RemoteDevConnectionType.AGENT_CONNECTION
        is SshEnvironmentContentsView -> FusEnums.RemoteDevConnectionType.SSH
        else -> FusEnums.RemoteDevConnectionType.UNKNOWN
    }
    
    override suspend fun connectImpl(): ConnectionResult {
        try {
            // The measured duration covers SSH connection, deployment, handshake and interface
            // creation, but not the environment-info query launched afterwards.
            val startedAt = TimeSource.Monotonic.markNow()
            val (krpcClient, mainConnector) = getRpcClient(redeploy)
            val rawInterfaces = rawInterfacesFactory.createRawInterfaces(
                devEnvironment,
                krpcClient,
                mainConnector,
                outerScope
            )
            val duration = startedAt.elapsedNow()
            // Launched on outerScope so Success is returned without waiting for the remote
            // environment info; the connected event is sent only once that query completes.
            outerScope.launch {
                val remoteEnvironmentInfo = rawInterfaces.settingsService.getEnvironmentInfo()
                statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnected) {
                    pluginId = devEnvironmentId.providerId.fusId
                    environmentId = devEnvironmentId.environmentId
                    this.duration = duration.inWholeMilliseconds
                    connectionType = fusConnectionType
                    localOs = FusEnums.OSType.of(Os.current)
                    remoteOs = FusEnums.OSType.of(remoteEnvironmentInfo.osDto.type)
                    localCpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
                    remoteCpuArch = FusEnums.CpuArchitectureType.of(remoteEnvironmentInfo.systemInfoDto.cpuArch)
                }
            }
            return ConnectionResult.Success(rawInterfaces)
        } catch (ex: Throwable) {
            // The failure is counted before deciding on redeploy, so a handshake failure that
            // becomes Redeploy is still logged as INCOMPATIBLE_AGENT.
            logConnectionFailure(ex)
            // Only a HandshakeFailed on a non-redeploy attempt can turn into Redeploy; every other
            // failure propagates unchanged.
            if (redeploy || ex !is RpcError.HandshakeFailed) {
                throw ex
            }
            // An Error result redeploys only when the contents view supports it, a ClientFailure
            // only when it asks for redeploy itself, and any other result is rethrown.
            return when (val handshakeFailedReason = ex.failedHandshake) {
                is HandshakeResult.Error -> if (contentsView.supportsRedeploy) {
                    ConnectionResult.Redeploy
                } else {
                    throw ex
                }

                is HandshakeResult.ClientFailure -> if (handshakeFailedReason.redeploy) {
                    ConnectionResult.Redeploy
                } else {
                    throw ex
                }

                else -> throw ex
            }
        }
    }

    /**
     * Establishes an RPC connection based on the provided content view and device environment.
     * This function handles different types of environment connections, such as agent-based or SSH-based connections,
     * and manages the deployment process if necessary.
     */
    @Suppress("UnstableApiUsage")
    private suspend fun getRpcClient(redeploy: Boolean): Pair<ToolboxKrpcClient, HostTunnelConnector> {
        // The agent-connection trait is checked before SSH, so a view that implements both never
        // goes through SSH deployment.
        when (contentsView) {
            is AgentConnectionBasedEnvironmentContentsView -> {
                // provider provides AgentConnection + tunnel connector
                val connector = getConnector(contentsView, devEnvironmentId)
                    ?: error("$devEnvironmentId contents view doesn't provide HostTunnelConnector")
                // environment can connect because it provides agent connection
                val agentConnectionHandle = contentsView.getAgentConnectionHandle(redeploy)
                return handleAgentConnection(agentConnectionHandle, connector)
            }

            is SshEnvironmentContentsView -> {
                // provider provides SshConnectionInfo
                val sshConnectionInfo = contentsView.getConnectionInfo()
                // Views without WithDeploymentSettings get default settings, and a null target is
                // replaced by forcedDeployTarget while a target set for the environment is kept.
                val deploymentSettings = ((contentsView as? WithDeploymentSettings)?.deploymentSettings ?: DeploymentSettings())
                    // use global deploy target if is not provided for current environment
                    .let {
                        if (it.deploymentTarget == null) {
                            it.copy(deploymentTarget = forcedDeployTarget)
                        } else {
                            it
                        }
                    }
                // The SSH connection is bound to environmentConnectionScope, so it lives only as
                // long as this connection.
                val sshConnection = sshClient.connect(devEnvironmentId, sshConnectionInfo, environmentConnectionScope)
                val inputs = DeployProcess.DeploymentInputs(
                    devEnvironmentId.environmentId,
                    sshConnection,
                    agentState,
                    descriptionState,
                    deploymentSettings,
                    redeploy
                )
                // The deploy process receives the current coroutine context, so cancelling
                // connectImpl also reaches the deployment.
                val deployOutput = deployProcess.startDeploy(inputs, coroutineContext)
                return handleDeployOutput(deployOutput)
            }

            is ManualEnvironmentContentsView -> error("Contents view should implement at least one trait other than ManualEnvironmentContentsView")
            else -> error("${contentsView::class.java} doesn't implement proper EnvironmentContentsView interfaces")
        }
    }

    /**
     * Deployment yields the same handle-and-connector pair that an agent-based view provides, so
     * both paths share one connection routine.
     */
    private suspend fun handleDeployOutput(deployOutput: DeployProcess.DeploymentOutputs): Pair<ToolboxKrpcClient, HostTunnelConnector> {
        return handleAgentConnection(
            deployOutput.agentConnectionHandle,
            deployOutput.tunnelConnector
        )
    }

    private suspend fun handleAgentConnection(
        agentConnectionHandle: AgentConnectionHandle,
        connector: HostTunnelConnector
    ): Pair<ToolboxKrpcClient, HostTunnelConnector> {
        // main connection handler that must be monitored till the end
        environmentConnectionScope.launch {
            // This job only ends when environmentConnectionScope is cancelled; it is started
            // before the handshake, so the handle is covered from that point on.
            try {
                awaitCancellation()
            } catch (originalException: Throwable) {
                // NonCancellable lets the suspending cleanup run even though the coroutine is
                // already cancelled, and Dispatchers.IO keeps it off the caller's thread.
                withContext(
                    NonCancellable + Dispatchers.IO + CoroutineName("Connection cleanup $devEnvironmentId")
                ) {
                    connectionCleanup(agentConnectionHandle)
                }
                // Rethrowing keeps the job's cancellation outcome instead of swallowing it.
                throw originalException
            }
        }
        // use connector provided by content view or fallback to one created during deployment
        val mainConnector = getConnector(contentsView, devEnvironmentId) ?: connector
        val krpcClient = establishRpcConnection(agentConnectionHandle)
        return Pair(krpcClient, mainConnector)
    }

    /**
     * Publishes the process's transport statistics as this connection's [transportStats] until the connection ends.
     */
    private suspend fun RemoteToolboxProcess.handleRpcProcessEvents() {
        // Inside this extension the unqualified transportStats is the process's own flow, because
        // the extension receiver is the nearer implicit receiver; the connection's flow is written
        // only through _transportStats, and each new value replaces the previous one.
        transportStats.collect { _transportStats.value = it }
    }

    /**
     * Opens the agent connection, creates the RPC client for it and performs the handshake.
     */
    private suspend fun establishRpcConnection(agentConnectionHandle: AgentConnectionHandle): ToolboxKrpcClient {
        val agentConnection = agentConnectionHandle.getAgentConnection()
        // The remote process is labelled with the environment id.
        val remoteProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)

        // Collection starts before the client is created, so statistics from the handshake itself
        // are published too; it stops when environmentConnectionScope is cancelled.
        environmentConnectionScope.launch {
            remoteProcess.handleRpcProcessEvents()
        }
        val client = if (Build.isSNAPSHOT) {
            clientFactory.create(
                remoteProcess,
                contentsView.supportsRedeploy,
                environmentConnectionScope
            )
        } else {
            clientFactory.create(
                remoteProcess,
                contentsView.supportsRedeploy,
                environmentConnectionScope
            )
        }
        // Only a successful handshake returns a client; failures are turned into an exception that
        // connectImpl inspects.
        val connectionResult = client.connect()
        return when (connectionResult) {
            is RpcConnectionResult.Failure -> {
                // The handshake failure is logged with its message and then wrapped with the
                // environment's feature list, so connectImpl can read failedHandshake to choose
                // between Redeploy and rethrowing.
                Logger.warn("Handshake failed for host ${devEnvironmentId.environmentId}: ${connectionResult.handshakeFailure.retrieveErrorMessage()}")
                throw RpcError.HandshakeFailed(
                    devEnvironmentFeatures,
                    connectionResult.handshakeFailure
                )
            }

            is RpcConnectionResult.Success -> connectionResult.client
        }
    }
}
