/*
 * Keeps one SSH connection per dev environment, reusing it while callers pass equal connection
 * info and opening a new one when the info differs. `connect` does all its lookup and creation
 * under one mutex, so concurrent calls cannot open two connections for the same environment. A new
 * connection is built from a per-environment prompt handler, preprocessed connection info, and a
 * config carrying settings-derived overrides. The override flows start eagerly in the app scope
 * and are shared by every config this client creates.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.OpenSshConfig
import com.jetbrains.toolbox.openssh.SshPromptHandler
import com.jetbrains.toolbox.openssh.SshConnectionService
import com.jetbrains.app.network.PortRange
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.settings.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

/**
 * Class responsible for creating and storing SSH connections by [SshConnectionService] passed to its constructor
 */
class DirectSshClient(
    private val sshConnectionService: SshConnectionService,
    private val sshPromptHandlerFactory: ToolboxSshPromptHandlerFactory,
    private val pluginApiConnectionInfoPreprocessor: PluginApiConnectionInfoPreprocessor,
    settingsManager: SettingsManager,
    appScope: CoroutineScope
) : SshClient {

    /**
     * Only bundles the prompt handler with the shared override flows, so the connection service
     * sees current settings values.
     */
    private class OpenSshConfigImpl(
        override val promptHandler: SshPromptHandler,
        override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?>,
        override val sshExecutableOverride: StateFlow<String?>
    ) : OpenSshConfig

    /**
     * Holds null until the first settings value is mapped.
     */
    private val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> =
        settingsManager.settings.map { it.advanced.sshDynamicForwardingPortRange }.stateIn(appScope, SharingStarted.Eagerly, null)
    private val sshExecutableOverride: StateFlow<String?> =
        settingsManager.settings.map { it.sshExecutableLocation }.stateIn(appScope, SharingStarted.Eagerly, null)

    /**
     * Each entry pairs the caller's connection info, before preprocessing, with the connection
     * made from it.
     */
    private val connections: MutableMap<DevEnvironmentId, Pair<SshConnectionInfo, SshConnection>> = mutableMapOf()
    private val connectionMutex = Mutex()

    override suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        sshConnectionInfo: SshConnectionInfo,
        connectionScope: CoroutineScope
    ): SshConnection {
        return connectionMutex.withLock {
            // A missing entry destructures to two nulls, which forces the creation branch.
            val (prevConnectionInfo, connection) = connections[devEnvironmentId] ?: (null to null)
            // Compares data-class equality of the raw info. For example, a changed host or port
            // makes the infos unequal and replaces the cached connection.
            if (prevConnectionInfo != sshConnectionInfo || connection == null) {

                val sshPromptHandler = sshPromptHandlerFactory.getOrCreate(devEnvironmentId)

                // Only the preprocessed info goes to the service. The map keeps the original so
                // the next equality check matches what callers pass.
                val connectionInfo = pluginApiConnectionInfoPreprocessor.preprocess(sshConnectionInfo)

                val sshConfig = OpenSshConfigImpl(sshPromptHandler, dynamicForwardingPortRangeOverride, sshExecutableOverride)
                val newConnection = sshConnectionService.connect(sshConfig, connectionInfo)
                // Overwrites any earlier entry for this environment, so later calls return the new
                // connection.
                connections[devEnvironmentId] = sshConnectionInfo to newConnection
                Logger.info("Created SSH connection for $devEnvironmentId with id: ${newConnection.sshConnectionId.id}")

                newConnection
            } else {
                connection
            }
        }
    }
}
