package com.jetbrains.toolbox.openssh

/**
 * Open SSH connection service
 */
interface SshConnectionService {
    /**
     * Creates new SSH connection.
     */
    suspend fun connect(
        openSshConfig: OpenSshConfig,
        connectionInfo: ConnectionInfo,
    ): SshConnection
}
