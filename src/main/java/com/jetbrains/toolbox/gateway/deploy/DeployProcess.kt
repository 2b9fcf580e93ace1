/*
 * Starts a remote agent over an SSH connection and turns its reported endpoint into a connection
 * handle and a tunnel connector. startDeploy builds a supervised IO scope tied to the job of the
 * caller's connection context, runs the deployer's startAgent under a 300-second limit, then
 * forwards the agent's RPC endpoint through the same SSH process. Only TCP endpoints are
 * forwarded; UDS and UDP endpoints end the deploy with an error. The hash, handle and connector
 * are returned together, with the connector bound to the scope given to the constructor.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.openssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import com.jetbrains.toolbox.openssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.connection.SshHostTunnelConnector
import com.jetbrains.toolbox.gateway.states.AgentState
import java.net.InetAddress
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ciScope is used only for the tunnel connector, while the agent connection gets a per-call scope
 * built in startDeploy.
 */
class DeployProcess(private val toolboxAgentDeployer: SshToolboxAgentDeployer, private val ciScope: CoroutineScope) {
    /**
     * The two state flows are passed to startAgent unchanged, so whatever the deployer writes to
     * them is visible to the caller holding the same flows.
     */
    class DeploymentInputs(
        val environmentId: String,
        val sshConnection: SshConnection,
        val agentState: MutableStateFlow<AgentState>,
        val descriptionState: MutableStateFlow<EnvironmentDescription>,
        val deploymentSettings: DeploymentSettings,
        val forcefulDeploy: Boolean,
    )

    data class DeploymentOutputs(
        val jarHash: String,
        val agentConnectionHandle: AgentConnectionHandle,
        val tunnelConnector: HostTunnelConnector,
    )

    suspend fun startDeploy(inputs: DeploymentInputs, connectionContext: CoroutineContext): DeploymentOutputs {
        /**
         * The SupervisorJob is a child of the connection context's job, so cancelling that job
         * cancels this scope, while one failing child does not cancel the others; Dispatchers.IO
         * comes last and overrides any dispatcher in connectionContext, and connectionContext.job
         * throws if the context holds no Job.
         */
        val agentConnectionScope: CoroutineScope = CoroutineScope(connectionContext + SupervisorJob(connectionContext.job) + Dispatchers.IO)
        /**
         * withTimeoutOrNull yields null when the 300 seconds run out, which is turned into
         * DeployTimeout here; otherwise the result is destructured into hash, SSH process and
         * connection details.
         */
        val (agentSha, agentCommand, connectionDetails) = withTimeoutOrNull(300.seconds) {
            toolboxAgentDeployer.startAgent(
                inputs.sshConnection,
                inputs.deploymentSettings,
                agentConnectionScope,
                inputs.agentState,
                inputs.descriptionState,
                inputs.environmentId,
                inputs.forcefulDeploy
            )
        } ?: throw DeployError.DeployTimeout(300.seconds, null)
        /**
         * The forwarding runs in agentConnectionScope, so it is cancelled together with the
         * connection context's job.
         */
        val agentConnectionHandle =
            forwardAgentPort(agentCommand, connectionDetails.rpcListenOn, connectionDetails.authToken, agentConnectionScope)
        /**
         * The tunnel connector gets ciScope rather than agentConnectionScope.
         */
        val tunnelConnector =
            SshHostTunnelConnector(agentCommand, ciScope)
        /**
         * A null agent hash is returned as an empty jarHash rather than failing the deploy.
         */
        return DeploymentOutputs(agentSha ?: "", agentConnectionHandle, tunnelConnector)
    }

    /**
     * Handle logic to forward connection port
     */
    private fun forwardAgentPort(
        agentCommand: SshProcess,
        listenOn: ListenOn,
        authToken: String?,
        agentConnectionScope: CoroutineScope,
    ): AgentConnectionHandle {
        return when (listenOn) {
            is ListenOn.Tcp -> {
                // The forwarded port is opened on the local loopback address only.
                val sourceAddress = InetAddress.getLoopbackAddress()
                // getByName may perform a DNS lookup and throws UnknownHostException if the
                // address cannot be resolved.
                val targetAddress = InetAddress.getByName(listenOn.address)
                SshPortForwarder.forwardAgentConnection(
                    sourceAddress,
                    targetAddress,
                    listenOn.port,
                    authToken,
                    agentCommand,
                    agentConnectionScope
                )
            }

            is ListenOn.Uds -> {
                // The message includes the endpoint's presentable address so the failing protocol
                // can be identified.
                val errorMessage =
                    "Toolbox Agent listens on unsupported protocol: " + listenOn.presentableAddress
                throw DeployError.SshDeployFailed(
                    errorMessage
                )
            }

            is ListenOn.Udp -> {
                val errorMessage =
                    "Toolbox Agent listens on unsupported protocol: " + listenOn.presentableAddress
                throw DeployError.SshDeployFailed(
                    errorMessage
                )
            }
        }
    }
}
