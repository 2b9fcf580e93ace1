package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.openssh.ConnectionInfo

/**
 * Turns the connection info a plugin hands over into the one the OpenSSH client takes. The plugin API's
 * port 0 means the default port; keys, config file, askpass and the ssh executable are left to the
 * connection (the user's configuration and agent, the program's askpass, the executable in the settings).
 */
class PluginApiConnectionInfoPreprocessor {
  fun preprocess(info: SshConnectionInfo): ConnectionInfo = ConnectionInfo(
    host = info.host,
    userName = info.userName,
    port = info.port.takeIf { it != 0 },
    privateKeyPaths = null,
    sshConfigPath = null,
    shouldUseSystemConfiguration = info.shouldUseSystemConfiguration,
    shouldUseSystemSshAgent = info.shouldUseSystemSshAgent,
    environment = emptyMap(),
  )
}
