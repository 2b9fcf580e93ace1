/*
 * Builds every connection as an EnvironmentConnectionImpl. The five services passed to the
 * constructor (deploy process, RPC client factory, raw interfaces factory, statistics manager and
 * SSH client) are held once and shared by each connection this factory creates. Each call to
 * create passes the per-attempt values alongside them, so nothing from one attempt carries over to
 * the next through the factory.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Connects over the provider's agent connection or by deploying the agent over SSH
 * ([EnvironmentConnectionImpl]).
 */
class EnvironmentConnectionFactoryImpl(
  private val deployProcess: DeployProcess,
  private val remoteToolboxClientFactory: RemoteToolboxClientFactory,
  private val rawInterfacesFactory: RawInterfacesFactory,
  private val statisticsManager: StatisticsManager,
  private val sshClient: SshClient,
) : EnvironmentConnectionFactory {
  /**
   * Arguments are passed by position: first the eight per-attempt values, in the order create
   * declares them, then the five shared services. Reordering either this list or the constructor's
   * parameters can pair a value with the wrong parameter wherever two adjacent parameters share a
   * type.
   */
  override fun create(
    devEnvironment: DevEnvironment,
    features: List<DevEnvironmentFeature>,
    contentsView: EnvironmentContentsView,
    agentState: MutableStateFlow<AgentState>,
    descriptionState: MutableStateFlow<EnvironmentDescription>,
    forcedDeployTarget: DeploymentTarget,
    redeploy: Boolean,
    outerScope: CoroutineScope,
  ): EnvironmentConnection = EnvironmentConnectionImpl(
    devEnvironment, features, contentsView, agentState, descriptionState, forcedDeployTarget, redeploy, outerScope,
    deployProcess, remoteToolboxClientFactory, rawInterfacesFactory, statisticsManager, sshClient,
  )
}
