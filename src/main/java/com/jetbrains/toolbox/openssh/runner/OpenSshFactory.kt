/*
 * Contract for building an OpenSsh runner from an ssh executable path, connection details,
 * listeners and config.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.toolbox.openssh.ConnectionInfo
import com.jetbrains.toolbox.openssh.OpenSshConfig

interface OpenSshFactory {
    fun create(
        sshExecutable: String,
        connectionInfo: ConnectionInfo,
        sshListeners: List<SshListener>,
        openSshConfig: OpenSshConfig,
    ): OpenSsh
}
