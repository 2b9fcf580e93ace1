/*
 * Builds each OpenSsh as a new OpenSshAskpassRunner, combining the per-call executable,
 * connection, listeners and config with the agent-interface factory, executable validator and
 * app-wide coroutine scope that this factory holds.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.toolbox.openssh.ConnectionInfo
import com.jetbrains.toolbox.openssh.OpenSshConfig
import com.jetbrains.toolbox.openssh.SshExecutableValidator
import kotlinx.coroutines.CoroutineScope

internal class OpenSshFactoryImpl(
    private val sshAgentInterfaceFactory: SshAgentInterfaceFactory,
    private val executableValidator: SshExecutableValidator,
    private val appScope: CoroutineScope,
) : OpenSshFactory {

    override fun create(
        sshExecutable: String,
        connectionInfo: ConnectionInfo,
        sshListeners: List<SshListener>,
        openSshConfig: OpenSshConfig,
    ): OpenSsh {
        // A fresh runner is returned on every call and nothing is cached, so two calls with the
        // same arguments yield separate instances.
        return OpenSshAskpassRunner(
            connectionInfo = connectionInfo,
            sshExecutable = sshExecutable,
            sshExecutableValidator = executableValidator,
            sshListeners = sshListeners,
            openSshConfig = openSshConfig,
            sshAgentInterfaceFactory = sshAgentInterfaceFactory,
            appScope = appScope,
        )
    }
}
