package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.tools.ToolProcessManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Current state is exposed as StateFlows, so observers can always read a latest value, while
 * transportStats and getIssueFlow are plain Flows with no current value. agentState should carry
 * only backend state. Issues, actions and install progress belong in descriptionState. Long-lived
 * coroutines should run in environmentScope so that cancelling that scope stops them together.
 * getFeatures defaults to an empty list, so an environment with no features need not override it.
 * setVisibility takes three flags, and only isVisible is described.
 */
interface DevEnvironment {
    /**
     * The id of the plugin that provides the environment.
     */
    val pluginId: String

    /**
     *  The globally unique id of the dev environment.
     */
    val id: DevEnvironmentId

    /**
     * The human-readable name of the dev environment.
     */
    val name: StateFlow<String>

    /**
     * The human-readable secondary information of the dev environment.
     */
    val secondaryInformation: String?

    /**
     * The current state of the dev environment.
     */
    val state: StateFlow<RemoteEnvironmentState>

    /**
     * The state of the backend.
     * This should include only state of the backend,
     * environment issues, actions, install progress, etc from the environment, should be handled by [descriptionState]
     */
    val agentState: StateFlow<AgentState>

    /**
     * The state of the dev environment as it is in the rd.environment model.
     */
    val descriptionState: StateFlow<EnvironmentDescription>

    /**
     * The observable view state of the dev environment for adapters protocol.
     */
    val basicEnvironmentState: StateFlow<DevEnvironmentContentsState>

    /**
     * Holds the list of currently available actions for the dev env
     */
    val actions: StateFlow<List<ActionDescription>>

    /**
     * Will be used to construct the actual UI for the dev env
     */
    val viewContentConfig: ViewContentConfig?

    /**
     * Used to get the diagnotics info from the machine.
     */
    val diagnosticInfoCollector: DiagnosticInfoCollector?

    /**
     * Used to show additional information next the backend version info.
     */
    val additionalInformation: Map<LocalizableString, String>?

    /**
     * Collects the transport error statistics.
     */
    val transportStats: Flow<TransportStatistics>

    /**
     * A warning while the host has fewer resources than the tools need, else null.
     */
    val lowResourcesWarning: Flow<LowResourceWarning?>

    /**
     * Allows to query for arbitrary statistics.
     */
    val rawInterfaces: StateFlow<RawInterfaces?>

    /**
     * Exposes an interface to manager a tool process.
     */
    val toolProcessManager: ToolProcessManager

    /**
     * Will contain all the long-living coroutines related to a dev env
     */
    val environmentScope: CoroutineScope

    /**
     * Called to make the environment visible.
     * @param isVisible true to show the environment
     */
    fun setVisibility(isVisible: Boolean, isRefreshed: Boolean, cacheOnly: Boolean)

    /**
     * Called to query the feature list of the environment
     */
    suspend fun getFeatures(): List<DevEnvironmentFeature> = emptyList()

    /**
     * Returns whether the dev env can be renamed
     */
    val isRenameable: Boolean

    /**
     * Renames a dev env with a new user-defined name
     */
    fun setName(name: String)

    /**
     * Returns whether the environment is updated manually.
     */
    suspend fun isUpdatedManually(): Boolean
            
    /**
     * Returns a list of environment issue in case the server cannot be reached, for example.
     */
    fun getIssueFlow(): Flow<EnvironmentIssue?>

    object Factory
}
