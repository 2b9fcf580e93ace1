/*
 * Exposes one dev environment to the remote-development framework as a contents view with a single
 * IDE stub, a project list and providers for agent connections and host tunnels. Both providers
 * share a per-instance user id and call back into fetchRdConnectionInfo, which waits for the
 * environment to be Active before asking the actions for connection data with the account. The
 * project list is computed from the DevEnv value at construction and replaced wholesale each time
 * updateProjects is called.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ProjectOpenHook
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
) : AgentConnectionBasedEnvironmentContentsView,
  ManualEnvironmentContentsView,
  PortForwardingCapableEnvironmentContentsView {

  // Environment id followed by a random 4-character alphanumeric suffix
  private val userId: String = run {
    val alphabet = ('a'..'z') + ('0'..'9')
    // Four picks from the 36-symbol alphabet, drawn anew for each instance, so an environment with
    // id "abc" might give "abc-k3z9".
    val suffix = (1..4).map { alphabet.random() }.joinToString("")
    "${devEnv.value.id}-$suffix"
  }

  /**
   * Both providers get the same userId and the same fetch callback, so their connections resolve
   * connection data the same way.
   */
  private val agentConnectionProvider = SpaceportAgentConnectionProvider(
    pluginScope, agentDistribution, logger, userId, ::fetchRdConnectionInfo
  )

  private val hostTunnelConnectorProvider = SpaceportHostTunnelConnectorProvider(
    pluginScope, logger, userId, ::fetchRdConnectionInfo
  )

  override val ideListState: StateFlow<LoadableState<List<CachedIdeStub>>> = SingleStateFlow(
    LoadableState.Value(listOf(object : CachedIdeStub {
      // Read once from the DevEnv value at construction, so later changes to the IDE type or build
      // are not reflected here.
      override val productCode = IdeConnectionHelper.getProductCode(
        devEnv.value.ideType.toolboxId,
        devEnv.value.ideVersionDetails.build
      )

      override fun isRunning() = null
    }))
  )

  override val projectListState: MutableStateFlow<LoadableState<List<CachedProjectStub>>> =
    MutableStateFlow(LoadableState.Value(getProjects(devEnv.value)))

  override fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle =
    agentConnectionProvider.createAgentConnection(redeploy)

  override val supportsRedeploy: Boolean
    get() = true

  private fun createProject(path: String, name: String, location: String): CachedProjectStub =
    object : CachedProjectStub, ProjectOpenHook {
      override val path: String = path
      override val name: String = name
      override val location: String = location

      override suspend fun beforeProjectOpened() {
        beforeProjectOpen()
      }
    }

  private fun getProjectsFromRepos(env: DevEnv): List<CachedProjectStub> =
    env.vcsData.repositories.map { repo ->
      createProject(
        "/mnt/jetbrains/work/${repo.name}",
        repo.name,
        repo.status?.branch ?: repo.status?.commit ?: "default"
      )
    }

  private fun VcsData.currentBranch(repoConnection: RepoConnectionWithBranch): String {
    val vcs = repositories.find { it.name == repoConnection.connection.name }
    // With a matching repository that has a status, this uses branch, then commit, then "default",
    // without consulting the connection's defaultBranch; with no match or no status it uses
    // defaultBranch, then "default".
    return vcs?.status?.let { it.branch ?: it.commit ?: "default" } ?: repoConnection.defaultBranch ?: "default"
  }

  private fun getProjects(env: DevEnv): List<CachedProjectStub> {
    if (env.delayedDeletion != null) {
      // Deleting environment has no projects
      return emptyList()
    }

    // A missing repoConnections, or a missing or empty projectRoots, falls back to one project per
    // repository.
    val repoConnections = env.configurationSource.devConfiguration.repoConnections
      ?: return getProjectsFromRepos(env)

    val projectRoots = env.configurationSource.devConfiguration.projectRoots
      ?.takeIf { it.isNotEmpty() }
      ?: return getProjectsFromRepos(env)

    // Roots whose externalRepoId matches no connection are dropped; a root "app" in repo "svc"
    // becomes "/mnt/jetbrains/work/svc/app".
    return projectRoots.mapNotNull { projectRoot ->
      val repoConnection = repoConnections.find { repo ->
        repo.connection.id == projectRoot.externalRepoId
      } ?: return@mapNotNull null
      createProject(
        "/mnt/jetbrains/work/${repoConnection.connection.name}/${projectRoot.path}",
        repoConnection.connection.name,
        env.vcsData.currentBranch(repoConnection)
      )
    }
  }

  override val hostTunnelConnector: HostTunnelConnector
    get() = hostTunnelConnectorProvider.createConnector()

  private suspend fun fetchRdConnectionInfo(
    connectionLogPrefix: String
  ): RdConnectionInfo {
    var state = devEnv.value.state
    if (state != "Active") {
      // Wait for the DevEnv if it's not currently in Active state
      this.logger.info("$connectionLogPrefix Environment is in state $state, waiting for it to become active")
      // Suspends until devEnv emits an Active state; the id used below is read again afterwards
      // from the current value.
      devEnv.first { it.state == "Active" }
      this.logger.info("$connectionLogPrefix Environment is now active")
    }
    // Failures from the fetch are logged and rethrown, while a successful null result throws a
    // plain Exception that is not logged.
    val connectionData = try {
      actions.fetchDevEnvConnectionData(account, devEnv.value.id).getOrThrow()
    } catch (e: Exception) {
      this.logger.error(e, "$connectionLogPrefix Failed to get connection info")
      throw e
    } ?: throw Exception("No connection data")
    return connectionData
  }

  fun updateProjects(env: DevEnv) {
    // Only the project list is refreshed; the IDE stub stays as built at construction.
    projectListState.value = LoadableState.Value(getProjects(env))
  }

  override fun close() {
    // Delegates only to the AgentConnectionBasedEnvironmentContentsView implementation of close.
    super<AgentConnectionBasedEnvironmentContentsView>.close()
  }
}
