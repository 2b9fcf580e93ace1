/*
 * Describes an SSH target imported from OpenSSH configuration: only the host is set, while port,
 * user and authentication defer to system configuration and agent.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

internal data class OpenSshImportedSshConnectionInfo(
  val myHost: String,
) : SshConnectionInfo {
  override val host: String = myHost

  override val port: Int
    get() = 0

  override val userName: String? = null
  override val shouldUseSystemConfiguration: Boolean
    get() = true
  override val shouldUseSystemSshAgent: Boolean
    get() = true

}
