/*
 * Describes one remote dev environment as an interface whose live values (name, state, agent
 * state, description, contents, tunnel connector, raw interfaces) are StateFlows, so callers can
 * read the current value or collect changes. The snapshot() extension reads state, agentState,
 * descriptionState and name to freeze them into one record.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironment {
    val pluginId: PluginId
    val id: DevEnvironmentId
    val name: StateFlow<String>
    val state: StateFlow<RemoteEnvironmentState>
    val agentState: StateFlow<AgentState>
    val descriptionState: StateFlow<EnvironmentDescription>
    val basicEnvironmentState: StateFlow<DevEnvironmentContentsState>
    val hostTunnelConnector: StateFlow<HostTunnelConnector?>
    val actions: List<ActionDescription>
    val diagnosticInfoCollector: DiagnosticInfoCollector?
    val rawInterfaces: StateFlow<RawInterfaces?>
    fun setVisibility(showInList: Boolean, visibleInMainView: Boolean, inMenuList: Boolean)
    val isRenameable: Boolean
    fun setName(name: String)

    /**
     * snapshot() passes only four values, so the DevEnvironmentSnapshot it builds always has a
     * null rawInterfaces; callers must supply this bundle themselves.
     */
    data class RawInterfaces(
        val toolLauncher: RemoteToolLaunchHelper,
        val toolCounterpartManager: ToolCounterpartManager
    )

    object Factory
}
