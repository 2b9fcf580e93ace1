/*
 * Deploys the toolbox agent over an established SSH connection and returns a handle to the running
 * agent process. Each startAgent call builds a new deployment session from the deployer's fixed
 * configuration plus the per-call connection, scope, state flow and environment id. The session's
 * deployEverything result is converted into RunningAgentData.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.toConnectionDetails
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem

/**
 * Deploys and starts the toolbox agent over SSH => this class supports remote deployment
 */
class SshToolboxAgentDeployer(
  private val fileSystem: FileSystem,
  private val agentDistributionProvider: AgentDistributionProvider,
  private val downloadManager: DownloadManager,
  private val expectedFreeDiskSpaceMB: Int = 200,
  private val isOfflineMode: Boolean = false
) {

  suspend fun startAgent(
    sshConnection: SshConnection,
    deploymentSettings: DeploymentSettings,
    agentConnectionScope: CoroutineScope,
    descriptionState: MutableStateFlow<EnvironmentDescription>,
    environmentId: String,
    forcefulDeploy: Boolean
  ): RunningAgentData {
    // Replaces whatever description the flow held with a general one before the session starts, so
    // observers do not keep a stale status.
    descriptionState.value = EnvironmentDescription.General(notr(""))
    // deployEverything yields the agent process together with nullable connection details,
    // destructured here.
    val (agentProcess, connectionDetails) = SshToolboxAgentDeploymentSession.create(
      fileSystem,
      agentDistributionProvider,
      downloadManager,
      expectedFreeDiskSpaceMB,
      isOfflineMode,
      sshConnection,
      deploymentSettings,
      agentConnectionScope,
      descriptionState,
      environmentId,
      forcefulDeploy
    ).deployEverything()

    // The non-null assertion throws NullPointerException if the session finished without
    // connection details, so callers never receive partial data.
    return RunningAgentData(agentProcess, connectionDetails!!.toConnectionDetails())
  }
}
