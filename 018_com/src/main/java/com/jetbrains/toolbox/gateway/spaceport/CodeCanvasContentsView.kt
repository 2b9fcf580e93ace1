/*
 * Presents one Code Canvas dev environment, held in a StateFlow, to Toolbox as a single IDE stub,
 * a project list, agent connections and host tunnels. Both connection providers are handed
 * fetchRdConnectionInfo as a callback, so every connection attempt waits for the environment to be
 * "Active" and then fetches fresh connection data. The IDE product code and the initial project
 * list are read from devEnv's value once, during construction. Later devEnv changes reach the
 * project list only when updateProjects is called.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount

import java.net.InetAddress
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class CodeCanvasContentsView(
    private val devEnv: StateFlow<DevEnv>,
    private val actions: SpaceportActions,
    private val account: SpaceportAccount,
    private val logger: Logger,
    agentDistribution: ToolboxAgentDistributionProvider,
    pluginScope: CoroutineScope
) : AgentConnectionBasedEnvironmentContentsView, ManualEnvironmentContentsView, PortForwardingCapableEnvironmentContentsView {

    /**
     * User ID built from up to 8 characters of the local host name (or "tb") and a random 4-character suffix.
     */
    private val userId: String by lazy {
        // Lowercases the host name, keeps only a-z, 0-9 and '-', then truncates; "My_Laptop.local"
        // becomes "mylaptop". If the lookup throws, "tb" is used.
        val localPart = try {
            InetAddress.getLocalHost().hostName.lowercase()
                .filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
                .take(8)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) { null } ?: "tb"
        val pool = ('a'..'z').toList() + ('0'..'9').toList()
        // Four picks from a 36-character pool, giving an ID such as "mylaptop-x7k2".
        val rand = (1..4).map { pool.random() }.joinToString("")
        "$localPart-$rand"
    }

    /**
     * Constructing this provider forces the lazy userId, so both providers share the same ID and
     * differ only by the "-tba" or "-ide" suffix.
     */
    private val agentConnectionProvider = SpaceportAgentConnectionProvider(
        pluginScope,
        agentDistribution,
        logger,
        "$userId-tba",
        ::fetchRdConnectionInfo,
    )

    private val hostTunnelConnectorProvider = SpaceportHostTunnelConnectorProvider(
        pluginScope,
        logger,
        "$userId-ide",
        ::fetchRdConnectionInfo,
    )

    override val ideListState: StateFlow<LoadableState<List<CachedIdeStub>>> = SingleStateFlow(
        LoadableState.Value(listOf(object : CachedIdeStub {
            override fun isRunning(): Boolean? = null

            // Computed once here, so a later IDE type or version change in devEnv is not
            // reflected.
            override val productCode: String = getProductCode(
                devEnv.value.ideType.toolboxId,
                devEnv.value.ideVersionDetails.build
            )
        }))
    )

    /**
     * Starts from getProjects() at construction; updateProjects overwrites it.
     */
    override val projectListState: MutableStateFlow<LoadableState<List<CachedProjectStub>>> = MutableStateFlow(
        LoadableState.Value(getProjects())
    )

    override fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle {
        return agentConnectionProvider.createAgentConnection(redeploy)
    }

    override val supportsRedeploy: Boolean
        get() = true

    /**
     * Fallback mapping: one project per repository, located by the repository's branch, else its
     * commit, else "default".
     */
    private fun getProjectsFromRepos(): List<CachedProjectStub> {
        return devEnv.value.vcsData.repositories.map { repo ->
            object : CachedProjectStub {
                override val path: String = "/mnt/jetbrains/work/${repo.name}"
                override val name: String = repo.name
                override val location: String = repo.status?.let { it.branch ?: it.commit } ?: "default"
            }
        }
    }

    private fun currentBranch(vcsData: VcsData, repo: RepoConnectionWithBranch): String {
        val repository = vcsData.repositories.firstOrNull { it.name == repo.connection.name }
        // Live VCS status, matched by connection name, wins over the configured default branch;
        // "default" is the last resort.
        return repository?.status?.let { it.branch ?: it.commit } ?: repo.defaultBranch ?: "default"
    }

    private fun getProjects(): List<CachedProjectStub> {
        // Without repoConnections, projects come from the repositories alone.
        val repoConnections = devEnv.value.configurationSource.devConfiguration.repoConnections
            ?: return getProjectsFromRepos()
        // A null or empty projectRoots falls back to repositories. Roots whose externalRepoId
        // matches no connection are dropped, and if every root is dropped the result is an empty
        // list, not the fallback.
        return devEnv.value.configurationSource.devConfiguration.projectRoots?.takeIf { it.isNotEmpty() }?.mapNotNull { root ->
            repoConnections.firstOrNull { it.connection.id == root.externalRepoId }?.let { repo ->
                object : CachedProjectStub {
                    override val path: String = "/mnt/jetbrains/work/${root.path}"
                    override val name: String = repo.connection.name
                    override val location: String = currentBranch(devEnv.value.vcsData, repo)
                }
            }
        } ?: getProjectsFromRepos()
    }

    override fun getHostTunnelConnector(): HostTunnelConnector {
        return hostTunnelConnectorProvider.createConnector()
    }

    private suspend fun fetchRdConnectionInfo(connectionLogPrefix: String): RdConnectionInfo {
        val state = devEnv.value.state
        if (state != "Active") {
            logger.info("$connectionLogPrefix Environment is in state $state, waiting for it to become active")
            // Suspends until devEnv emits an "Active" state; the id is read afterwards from the
            // current value.
            devEnv.first { it.state == "Active" }
            logger.info("$connectionLogPrefix Environment is now active")
        }

        val connectionData = try {
            actions.fetchDevEnvConnectionData(account, devEnv.value.id).getOrThrow()
        } catch (e: Exception) {
            // The failure is logged with the caller's prefix and then rethrown to the provider.
            logger.error(e, "$connectionLogPrefix Failed to get connection info")
            throw e
        }
        // A successful result that carries no data is also turned into an exception.
        return connectionData ?: throw Exception("No connection data")
    }

    /**
     * Rebuilds the project list from devEnv's current value; callers run it after the environment
     * changes.
     */
    fun updateProjects() {
        projectListState.value = LoadableState.Value(getProjects())
    }
}
