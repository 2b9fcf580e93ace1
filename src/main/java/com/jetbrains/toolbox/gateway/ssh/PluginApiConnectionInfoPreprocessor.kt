package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.openssh.ConnectionInfo

/**
 * Turns a plugin's [SshConnectionInfo] into the openssh [ConnectionInfo]. The API's port 0 (the default one)
 * becomes no port, so ssh picks it from its configuration; the SSH plugin's [Endpoint] brings its key and config paths.
 */
class PluginApiConnectionInfoPreprocessor {
    fun preprocess(sshConnectionInfo: SshConnectionInfo): ConnectionInfo = ConnectionInfo(
        host = sshConnectionInfo.host,
        userName = sshConnectionInfo.userName,
        port = sshConnectionInfo.port.takeIf { it != 0 },
        privateKeyPaths = (sshConnectionInfo as? Endpoint)?.privateKeyPaths,
        sshConfigPath = (sshConnectionInfo as? Endpoint)?.sshConfigPath,
        shouldUseSystemConfiguration = sshConnectionInfo.shouldUseSystemConfiguration,
        shouldUseSystemSshAgent = sshConnectionInfo.shouldUseSystemSshAgent,
        environment = emptyMap(),
    )
}
