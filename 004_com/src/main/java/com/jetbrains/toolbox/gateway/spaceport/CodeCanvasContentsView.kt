/*
 * Presents one dev environment to Toolbox as a single IDE stub, a project list, agent connections
 * and host tunnels. Both connection providers are given fetchRdConnectionInfo, which suspends
 * until the devEnv flow reports the "Active" state and then fetches connection data through
 * actions. The IDE stub is fixed when the view is constructed. The project list is built from
 * devEnv.value at construction and rebuilt by updateProjects. Every project runs beforeProjectOpen
 * before it opens.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProject
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class CodeCanvasContentsView(
    private val devEnv: StateFlow<DevEnv>,
    private val actions: SpaceportActions,
    private val account: SpaceportAccount,
    private val logger: Logger,
    agentDistribution: AgentDistributionProvider,
    pluginScope: CoroutineScope,
    private val beforeProjectOpen: suspend () -> Unit
) : AgentConnectionBasedEnvironmentContentsView, ManualEnvironmentContentsView,
    PortForwardingCapableEnvironmentContentsView {

    // Environment id followed by a random 4-character suffix
    private val userId: String = (('a'..'z') + ('0'..'9')).let { pool -> (1..4).map { pool.random() } }.joinToString("").let { randomString ->
        "${devEnv.value.id}-$randomString"
    }

    /**
     * The agent provider and the tunnel provider share the same userId. The suffix pool has 36
     * characters, so there are 36^4 = 1,679,616 possible suffixes.
     */
    private val agentConnectionProvider = SpaceportAgentConnectionProvider(pluginScope, agentDistribution, logger, userId, ::fetchRdConnectionInfo)

    private val hostTunnelConnectorProvider =
        SpaceportHostTunnelConnectorProvider(pluginScope, logger, userId, ::fetchRdConnectionInfo)

    /**
     * The list always holds exactly one stub. Its productCode is computed once from devEnv.value,
     * so a later change to ideType or build does not update it.
     */
    override val ideListState = SingleStateFlow<LoadableState<List<CachedIdeStub>>>(
        LoadableState.Value(
            listOf(
                object : CachedIdeStub {
                    override val productCode = IdeConnectionHelper.getProductCode(
                        devEnv.value.ideType.toolboxId, devEnv.value.ideVersionDetails.build
                    )
                    // Running state is never reported: this stub always returns null.
                    override fun isRunning() = null
                })
        )
    )

    override fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle =
        agentConnectionProvider.createAgentConnection(redeploy)

    /**
     * Because this is always true, the redeploy flag from getAgentConnectionHandle is passed
     * straight to createAgentConnection.
     */
    override val supportsRedeploy: Boolean
        get() = true

    private fun createProject(path: String, name: String, location: String): CachedProject {
        return CachedProject(
            path = path,
            name = name,
            location = location,
        ).apply {
            // The hook awaits the beforeProjectOpen lambda from the constructor each time this
            // project is opened.
            setBeforeProjectOpenedHook { beforeProjectOpen() }
        }
    }

    private fun getProjectsFromRepos(env: DevEnv): List<CachedProject> {
        // Used as the fallback; it yields one project per repository, in list order. Location
        // prefers branch, then commit, then "default", so a repo whose status is null gets
        // "default".
        return env.vcsData.repositories.map { repo ->
            createProject(
                path = "/mnt/jetbrains/work/" + repo.name,
                name = repo.name,
                location = repo.status?.branch ?: repo.status?.commit ?: "default"
            )
        }
    }

    private fun currentBranch(vcsData: VcsData, repo: RepoConnectionWithBranch): String {
        // defaultBranch is used only when no repository matches by name or its status is null. A
        // matched status with neither branch nor commit gives "default" without looking at
        // defaultBranch.
        return vcsData.repositories.firstOrNull { it.name == repo.connection.name }?.status?.let {
            it.branch ?: it.commit ?: "default"
        } ?: repo.defaultBranch ?: "default"
    }

    private fun getProjects(env: DevEnv): List<CachedProjectStub> {
        // An environment with delayedDeletion set shows no projects.
        if (env.delayedDeletion != null) return emptyList()
        // A null repoConnections, or projectRoots that are null or empty, falls back to the
        // repository list. An empty repoConnections list with non-empty roots yields no projects.
        val repoConnections = env.configurationSource.devConfiguration.repoConnections ?: return getProjectsFromRepos(env)
        val projectRoots = env.configurationSource.devConfiguration.projectRoots?.takeIf { it.isNotEmpty() } ?: return getProjectsFromRepos(env)
        return projectRoots.mapNotNull { root ->
            val repo = repoConnections.firstOrNull { it.connection.id == root.externalRepoId }
                ?: return@mapNotNull null
            createProject(
                path = "/mnt/jetbrains/work/${repo.connection.name}/${root.path}",
                name = repo.connection.name,
                location = currentBranch(env.vcsData, repo)
            )
        }
    }

    /**
     * The initial value is computed once from devEnv.value at construction.
     */
    override val projectListState = MutableStateFlow<LoadableState<List<CachedProjectStub>>>(LoadableState.Value(getProjects(devEnv.value)))

    override fun getHostTunnelConnector(): HostTunnelConnector = hostTunnelConnectorProvider.createConnector()

    suspend fun fetchRdConnectionInfo(connectionLogPrefix: String) : RdConnectionInfo {
        val currentState = devEnv.value.state
        if (currentState != "Active") {
            logger.info("$connectionLogPrefix Environment is in state $currentState, waiting for it to become active")
            // first suspends until some emitted DevEnv is "Active", with no timeout.
            devEnv.first { it.state == "Active" }
            logger.info("$connectionLogPrefix Environment is now active")
        }
        val connectionData = try {
            // devEnv.value is read again after the wait, so the id comes from the active state.
            actions.fetchDevEnvConnectionData(account, devEnv.value.id).getOrThrow()
        } catch (e: Exception) {
            logger.error(e, "$connectionLogPrefix Failed to get connection info")
            // The error is logged with the caller's prefix and then rethrown unchanged to the
            // provider.
            throw e
        }
        // A successful call that returns null is turned into an exception, so callers never
        // receive null.
        return connectionData ?: throw Exception("No connection data")
    }

    fun updateProjects(env: DevEnv) {
        projectListState.value = LoadableState.Value(getProjects(env))
    }

    override fun close() {
        // The qualified super call picks AgentConnectionBasedEnvironmentContentsView's close among
        // the implemented interfaces.
        super<AgentConnectionBasedEnvironmentContentsView>.close()
    }
}
