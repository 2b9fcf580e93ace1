package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.DurationUnit
import kotlin.time.Duration
import kotlin.time.toDuration

/*
* Optional features of a development environment
* */
sealed interface DevEnvironmentFeature {
    /*
    * Provides custom actions for a development environment
    * @property actions the list of actions provided for the environment
    * */
    public interface WithPluginProvidedActions: DevEnvironmentFeature {
        /**
         * A StateFlow, so collectors always read the current action list first and then receive
         * each change to it.
         */
        public val actions: StateFlow<List<ActionDescription>>
    }

    /**
     * An environment that can be connected to
     */
    public interface Connectable: DevEnvironmentFeature {
        /**
         * Attempts to connect to the underlying environment.
         *
         * @param timeout a timeout duration after which the calling plugin will assume the connection wasn't successful
         * @returns a boolean indicating if plugin should assume the environment is ready to be connected to
         */
        public suspend fun connect(timeout: Duration = 60.toDuration(DurationUnit.SECONDS)): Boolean

        /**
         * Disconnect from the environment. The details of this depend on the plugin implementation.
         */
        public fun disconnect()
    }

    /**
     * An environment deployed to a remote target
     */
    public interface Deployable: DevEnvironmentFeature {
        /**
         * The current deployment target of the environment, if any
         *
         */
        public val currentDeployTarget: MutableStateFlow<DeploymentTarget>?

        public fun redeploy(alwaysDeploy: Boolean)
    }
}
