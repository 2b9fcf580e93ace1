package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentFeature

/**
 * The deploy target of an environment whose contents view has deployment settings. A redeploy
 * drops the current connection; the connection loop then connects again, deploying anew when
 * [alwaysDeploy] is set.
 */
internal class DeploymentSettingsFeature(private val wrapper: JavaPluginApiEnvironmentWrapper) : DevEnvironmentFeature.Deployable {
    override val currentDeployTarget = wrapper.forcedDeploymentTarget

    override fun redeploy(alwaysDeploy: Boolean) {
        wrapper.redeployFlow.value = alwaysDeploy
        wrapper.connectionState.value?.cancel()
    }
}
