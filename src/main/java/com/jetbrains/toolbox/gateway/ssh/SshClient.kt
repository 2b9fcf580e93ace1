package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.CoroutineScope

/**
 * Client used to connect to remote environments using SSH.
 */
interface SshClient {
    /**
     * Opens an SSH connection to the remote environment within [coroutineScope].
     *
     * @param devEnvironmentId the id of the environment.
     * @param sshConnectionInfo connection info for SSH server.
     */
    suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        sshConnectionInfo: SshConnectionInfo,
        coroutineScope: CoroutineScope
    ): SshConnection
}
