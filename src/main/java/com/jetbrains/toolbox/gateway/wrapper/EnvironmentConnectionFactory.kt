/*
 * An interface with a single method that builds one EnvironmentConnection for an environment. It
 * takes the environment, its features and contents view, the state flows for its agent state and
 * description, a forced deploy target, a redeploy flag and the outer coroutine scope.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.AgentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Creates one connection attempt to an environment for its wrapper.
 */
interface EnvironmentConnectionFactory {
  /**
   * The implementation shown does no work of its own and hands every argument, unchanged, to the
   * connection it builds.
   */
  fun create(
    devEnvironment: DevEnvironment,
    features: List<DevEnvironmentFeature>,
    contentsView: EnvironmentContentsView,
    agentState: MutableStateFlow<AgentState>,
    descriptionState: MutableStateFlow<EnvironmentDescription>,
    forcedDeployTarget: DeploymentTarget,
    redeploy: Boolean,
    outerScope: CoroutineScope,
  ): EnvironmentConnection
}
