package com.jetbrains.toolbox.api.remoteDev.environments

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import java.io.Closeable
import kotlinx.coroutines.flow.Flow

/**
 * What the host shows and connects to inside an environment. The kinds below say how.
 */
interface EnvironmentContentsView : Closeable {
  /**
   * Whether the host may deploy the agent again when a handshake asks for it.
   */
  val supportsRedeploy: Boolean
    get() = false

  override fun close() {
  }
}

/**
 * The provider lists the IDEs and projects of the environment itself.
 */
interface ManualEnvironmentContentsView : EnvironmentContentsView {
  val ideListState: Flow<LoadableState<List<CachedIdeStub>>>

  val projectListState: Flow<LoadableState<List<CachedProjectStub>>>
}

/**
 * The host reaches the Toolbox agent of the environment through connections the provider opens;
 * with [redeploy], the provider deploys the agent again first.
 */
interface AgentConnectionBasedEnvironmentContentsView : EnvironmentContentsView {
  fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle
}

/**
 * The provider forwards ports of the environment's host to this machine.
 */
interface PortForwardingCapableEnvironmentContentsView : EnvironmentContentsView {
  fun getHostTunnelConnector(): HostTunnelConnector
}

/**
 * The host deploys the agent over SSH.
 */
interface SshEnvironmentContentsView : EnvironmentContentsView {
  suspend fun getConnectionInfo(): SshConnectionInfo
}

/**
 * The provider chooses how the agent is deployed.
 */
interface WithDeploymentSettings {
  val deploymentSettings: DeploymentSettings
}

/**
 * An IDE installed in the environment, by its product code.
 */
interface CachedIdeStub {
  val productCode: String

  /**
   * Whether the IDE runs now; null when that is not known.
   */
  fun isRunning(): Boolean?
}
