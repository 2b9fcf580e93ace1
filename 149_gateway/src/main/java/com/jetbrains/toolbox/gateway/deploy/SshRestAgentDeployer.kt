/*
 * Starts a remote agent over an existing SSH connection and turns what the agent reports into a
 * connection object. The companion factory builds the underlying deployer with its disk-space and
 * offline settings. deployAgent asks that deployer to start the agent, then builds a local SOCKS
 * route through the SSH process's dynamic forwarding port. It also maps the reported listen
 * addresses into endpoints.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.daemon.agent.client.AgentEndpoint
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.network.DownloadManager
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import okio.FileSystem

class SshRestAgentDeployer private constructor(
    private val toolboxAgentDeployer: SshToolboxAgentDeployer,
    private val sshConnection: SshConnection,
    private val environmentId: String,
    private val deploymentSettings: DeploymentSettings,
    private val descriptionState: MutableStateFlow<EnvironmentDescription?>,
    private val initialForcefulDeploy: Boolean,
) {
    suspend fun deployAgent(
        forcefulDeploy: Boolean,
    ): Any {
        // SupervisorJob with the caller's job as parent makes this scope a child of the caller, so
        // cancelling the caller cancels it, while one failing child does not cancel its siblings;
        // work runs on the IO dispatcher.
        val agentConnectionScope =
            CoroutineScope(currentCoroutineContext() + SupervisorJob(currentCoroutineContext().job) + Dispatchers.IO)
        // A forced deploy happens if either flag is true, e.g. create(forcefulDeploy = true)
        // forces every call even when deployAgent(false) is passed.
        val (sshProcess, connectionDetails) = toolboxAgentDeployer.startAgent(
            sshConnection = sshConnection,
            deploymentSettings = deploymentSettings,
            agentConnectionScope = agentConnectionScope,
            descriptionState = descriptionState,
            environmentId = environmentId,
            forcefulDeploy = initialForcefulDeploy || forcefulDeploy,
        )
        // Throws before any endpoint is built if the SSH process has no dynamic forwarding port.
        val proxyRoute = resolveRoute(sshProcess)
        // REST is required: a listen address that is not TCP, or null, ends the call with an
        // IllegalStateException.
        val restEndpoint = (connectionDetails.restListenOn as? ListenOn.Tcp)?.let {
            AgentEndpoint(
                address = it.address,
                port = it.port,
            )
        } ?: error("Failed to resolve REST listenOn: expected TCP listenOn, got ${connectionDetails.restListenOn}")
        // RPC is optional: a non-TCP or null listen address yields a null rpc endpoint instead of
        // failing.
        val rpcEndpoint = (connectionDetails.rpcListenOn as? ListenOn.Tcp)?.let {
            AgentEndpoint(
                address = it.address,
                port = it.port,
            )
        }
        // The SSH process is kept in the result so the caller can close it later.
        return ToolboxSshAgentConnection(
            rest = restEndpoint,
            rpc = rpcEndpoint,
            authToken = connectionDetails.authToken,
            proxy = proxyRoute,
            sshProcess = sshProcess
        )
    }

    // Routes traffic through the SSH dynamic forwarding port as a local SOCKS proxy.
    private fun resolveRoute(sshProcess: SshProcess): Proxy {
        // Without this port there is no way to proxy traffic, so the call fails with an
        // IllegalStateException.
        val dynamicForwardingPort = sshProcess.dynamicForwardingPort
            ?: error("Failed to resolve route: Dynamic forwarding port is null")
        // The proxy address is the loopback host address plus the forwarding port.
        return Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress(
                Inet4Address.getLoopbackAddress().hostAddress,
                dynamicForwardingPort,
            )
        )
    }

    companion object {
        /**
         * By default the deployer expects 200 MB of free disk space and runs online.
         */
        fun create(
            fileSystem: FileSystem,
            agentDistributionProvider: AgentDistributionProvider,
            downloadManager: DownloadManager,
            sshConnection: SshConnection,
            environmentId: String,
            deploymentSettings: DeploymentSettings,
            descriptionState: MutableStateFlow<EnvironmentDescription?>,
            forcefulDeploy: Boolean,
            expectedFreeDiskSpaceMB: Int = 200,
            isOfflineMode: Boolean = false,
        ): SshRestAgentDeployer {
            val toolboxAgentDeployer = SshToolboxAgentDeployer(
                fileSystem,
                agentDistributionProvider,
                downloadManager,
                expectedFreeDiskSpaceMB,
                isOfflineMode
            )
            return SshRestAgentDeployer(
                toolboxAgentDeployer,
                sshConnection,
                environmentId,
                deploymentSettings,
                descriptionState,
                forcefulDeploy
            )
        }
    }
}
