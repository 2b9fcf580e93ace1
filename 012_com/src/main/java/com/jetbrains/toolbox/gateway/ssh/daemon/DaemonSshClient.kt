package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.ssh.DaemonSshConnection
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectionInfo
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.OpenSshConfig
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.PluginApiConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.settings.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

/**
 * Daemon-backed [SshClient]: awaits the daemon within [DAEMON_WAIT_TIMEOUT], calls
 * `ssh.connect`, and wraps the handle as [DaemonSshConnection]. On any failure it logs
 * and surfaces an actionable error via [DaemonSshFailureNotifier] then throws
 * [DaemonSshUnavailableException]; there is no fallback — a failed connect is the
 * caller's result.
 */
class DaemonSshClient(
    private val pluginApiConnectionInfoPreprocessor: PluginApiConnectionInfoPreprocessor,
    private val sshPromptHandlerFactory: ToolboxSshPromptHandlerFactory,
    private val notifier: DaemonSshFailureNotifier,
    private val settingsManager: SettingsManager,
    private val apiProvider: DaemonSshApiProvider,
) : SshClient {
    /**
     * Every path returns a connection or throws through fail, so this never returns null despite
     * the nullable type.
     */
    override suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        sshConnectionInfo: SshConnectionInfo,
        connectionScope: CoroutineScope,
    ): DaemonSshConnection? {
        // If the daemon isn't available within the timeout, fail; there is no fallback to a
        // regular SSH connection.
        val apis = apiProvider.await(DAEMON_WAIT_TIMEOUT)
            ?: fail(DaemonSshFailurePhase.DAEMON_START_FAILED, null, null, null)
        // Null unless the daemon is Connected at this moment; the version only feeds failure
        // diagnostics.
        val daemonVersion = (apis.connectionState.value as? DaemonConnectionState.Connected)?.version

        // The preprocessed info, not the caller's original, is what reaches the daemon; each field
        // is copied one to one.
        val internalConnectionInfo = pluginApiConnectionInfoPreprocessor.preprocess(sshConnectionInfo)
        val connectionInfo = ConnectionInfo {
            host = internalConnectionInfo.host
            port = internalConnectionInfo.port
            userName = internalConnectionInfo.userName
            environment = internalConnectionInfo.environment
            privateKeyPaths = internalConnectionInfo.privateKeyPaths
            sshConfigPath = internalConnectionInfo.sshConfigPath
            shouldAskForPassword = internalConnectionInfo.shouldAskForPassword
            shouldUseSystemSshAgent = internalConnectionInfo.shouldUseSystemSshAgent
            shouldUseSystemConfiguration = internalConnectionInfo.shouldUseSystemConfiguration
            askpassExecutablePath = internalConnectionInfo.askpassExecutablePath
            sshExecutablePath = internalConnectionInfo.sshExecutablePath
            connectionTimeoutMillis = internalConnectionInfo.connectionTimeoutMillis
        }
        val connectRequest = ConnectRequest {
            this.connectionInfo = connectionInfo
            // No OpenSSH config overrides.
            this.openSshConfig = OpenSshConfig {}
        }
        return when (val response = runCatching { apis.sshApi.connect(connectRequest) }.getOrElse { error ->
            // If the caller cancelled the in-flight connect, surface the cancellation instead of
            // misreporting a daemon failure: runCatching would otherwise swallow CancellationException.
            currentCoroutineContext().ensureActive()
            // The phase is read after the failure, so a drop of the daemon link during the call is
            // reported as AUTH_CHANNEL_BROKEN, and any other state as
            // DAEMON_UNAVAILABLE_DURING_CONNECT.
            val phase = if (apis.connectionState.value is DaemonConnectionState.Disconnected) {
                // The connection to the daemon dropped mid-operation.
                DaemonSshFailurePhase.AUTH_CHANNEL_BROKEN
            } else {
                DaemonSshFailurePhase.DAEMON_UNAVAILABLE_DURING_CONNECT
            }
            // The exception class name is the category; simpleName is null for anonymous classes,
            // so the message is used then.
            fail(phase, error::class.simpleName ?: error.message, daemonVersion, error)
        }) {
                is ConnectSuccess -> {
                    // Per-connection scope rooted in [connectionScope] via a SupervisorJob, so a
                    // prompt-handler failure doesn't cancel the caller's scope and tearing the
                    // scope down also cancels the prompt handler's collector.
                    val scope = CoroutineScope(connectionScope.coroutineContext + SupervisorJob(connectionScope.coroutineContext.job))
                    // The handler from getOrCreate is shared per dev environment, but its
                    // collector runs in this connection's scope.
                    val promptHandler = ToolboxPromptEventHandler(sshPromptHandlerFactory.getOrCreate(devEnvironmentId), scope)
                    // The forwarding port range is read once from settings at connect time.
                    DaemonSshConnection(
                        Logger,
                        apis.sshApi,
                        apis.sshWsApi,
                        response.connectionHandle,
                        promptHandler,
                        settingsManager.settings.value.advanced.sshDynamicForwardingPortRange,
                        scope,
                    )
                }
                // A ConnectError means the daemon is unavailable; there is no retry and no fallback.
                is ConnectError ->
                    fail(DaemonSshFailurePhase.DAEMON_UNAVAILABLE_DURING_CONNECT, response.error.toString(), daemonVersion, null)
                // An unrecognized response fails like a ConnectError, with a fixed category
                // string.
                ConnectResponse.Unknown ->
                    fail(DaemonSshFailurePhase.DAEMON_UNAVAILABLE_DURING_CONNECT, "unknown response", daemonVersion, null)
        }
    }

    /**
     * Returns Nothing, so it can end the elvis and `when` branches as an expression. The order is
     * log, notify, then throw; the throw must stay last or the first two are skipped.
     */
    private fun fail(
        phase: DaemonSshFailurePhase,
        errorCategory: String?,
        daemonVersion: String?,
        cause: Throwable?,
    ): Nothing {
        // daemonAttempted is always true here because this client has no non-daemon path.
        val diagnostics = buildDaemonSshDiagnostics(phase, errorCategory, daemonAttempted = true, daemonVersion = daemonVersion)
        Logger.warn(diagnostics, cause)
        notifier.report(diagnostics)
        throw DaemonSshUnavailableException(phase, errorCategory, cause)
    }
}
