/*
 * Opens SSH connections for dev environments and keeps one cached connection per environment. Two
 * settings values, the dynamic forwarding port range and the SSH executable location, become
 * StateFlows on the app scope and are passed into every connection config. connect holds a mutex
 * while it checks the cache. If the check misses, it preprocesses the info, builds a config with
 * the environment's prompt handler, connects, and replaces the cache entry.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.openssh.OpenSshConfig
import com.jetbrains.toolbox.openssh.SshConnection
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.toolbox.openssh.SshPromptHandler
import com.jetbrains.toolbox.platform.network.PortRange
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class SshClient(
  private val sshConnectionService: SshConnectionService,
  private val sshPromptHandlerFactory: ToolboxSshPromptHandlerFactory,
  private val pluginApiConnectionInfoPreprocessor: PluginApiConnectionInfoPreprocessor,
  settingsManager: SettingsManager,
  appScope: CoroutineScope
) {
  /**
   * Eager sharing starts collecting at construction, so the value is current before the first
   * connect; it reads null until settings emit.
   */
  private val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> =
    settingsManager.settings.map { it.advanced.sshDynamicForwardingPortRange }
      .stateIn(appScope, SharingStarted.Eagerly, null)
  private val sshExecutableOverride: StateFlow<String?> = settingsManager.settings.map { it.sshExecutableLocation }
    .stateIn(appScope, SharingStarted.Eagerly, null)
  /**
   * The value pairs the caller's unpreprocessed info with its connection, and the map is only
   * touched under connectionMutex.
   */
  private val connections = mutableMapOf<DevEnvironmentId, Pair<SshConnectionInfo, SshConnection>>()
  private val connectionMutex = Mutex()

  // Reuses the cached connection unless the connection info for this environment has changed.
  suspend fun connect(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo): SshConnection {
    // The lock makes concurrent calls for one environment reuse a single connection instead of
    // each opening its own.
    return connectionMutex.withLock {
      val existingConnection = connections[devEnvironmentId]
      if (existingConnection == null || existingConnection.first != sshConnectionInfo) {
        val promptHandler = sshPromptHandlerFactory.getOrCreate(devEnvironmentId)
        val connectionInfo = pluginApiConnectionInfoPreprocessor.preprocess(sshConnectionInfo)
        val config: OpenSshConfigImpl =
          OpenSshConfigImpl(dynamicForwardingPortRangeOverride, sshExecutableOverride, promptHandler)
        val connection = sshConnectionService.connect(config, connectionInfo)
        // The raw info is stored, not the preprocessed one, so the check above compares like with
        // like on the next call.
        connections[devEnvironmentId] = Pair(sshConnectionInfo, connection)
        Logger.info("Created SSH connection for $devEnvironmentId with id: ${connection.sshConnectionId.id}")
        connection
      } else {
        existingConnection.second
      }
    }
  }

  /**
   * Holds the live flows rather than snapshots, so a connection can see later settings changes.
   */
  private data class OpenSshConfigImpl(
    override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?>,
    override val sshExecutableOverride: StateFlow<String?>,
    override val promptHandler: SshPromptHandler
  ) : OpenSshConfig
}
