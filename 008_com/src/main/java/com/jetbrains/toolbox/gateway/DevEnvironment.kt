/*
 * Describes one development environment as an identity (plugin, id, name) plus a set of
 * StateFlows. Callers collect these flows to follow its lifecycle state, agent state, description,
 * contents, tunnel connector and service bundle. setVisibility and the actions list are the ways a
 * caller acts on it.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolStatusManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironment {
  val pluginId: String
  val id: DevEnvironmentId
  val name: String
  val state: StateFlow<RemoteEnvironmentState>
  val agentState: StateFlow<AgentState>
  val descriptionState: StateFlow<EnvironmentDescription>
  /**
   * Nullable, so observers must handle the periods when no contents snapshot is published.
   */
  val basicEnvironmentState: StateFlow<DevEnvironmentContentsState?>
  /**
   * Null whenever no tunnel connector is offered, so collectors must wait for a non-null value
   * before connecting.
   */
  val hostTunnelConnector: StateFlow<HostTunnelConnector?>
  /**
   * Takes three separate flags in one call, so callers pass all three together on every change.
   */
  fun setVisibility(v: Boolean, preferForSecondFactory: Boolean, isActive: Boolean)
  val actions: List<ActionDescription>
  /**
   * If set by the implementation, this provides a collector for diagnostic info that might
   * be useful for the user for monitoring the environment.
   */
  val diagnosticInfoCollector: DiagnosticInfoCollector?
  val rawInterfaces: StateFlow<RawInterfaces?>

  /**
   * Bundles the tool, project, settings, storage and descriptor services so that they arrive or
   * vanish together through the single nullable rawInterfaces flow, tagged with isRemote.
   */
  data class RawInterfaces(
    val toolManager: ToolManager,
    val toolStatusManager: ToolStatusManager,
    val toolLauncher: ToolLauncher,
    val projectManager: ProjectManager,
    val availableToolProvider: AvailableToolProvider,
    val settingsManager: SettingsManager,
    val storageManager: StorageManager,
    val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    val isRemote: Boolean,
  )
}
