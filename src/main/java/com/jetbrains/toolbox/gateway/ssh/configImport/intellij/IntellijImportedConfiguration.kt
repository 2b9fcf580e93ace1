package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/**
 * One SSH configuration of an IntelliJ-based IDE: its [id] there, the name the user gave it, and where it connects.
 */
data class IntellijImportedConfiguration(
  val id: String,
  val alias: String?,
  val sshConfig: SshConfig,
) {
  data class SshConfig(
    override val host: String,
    override val port: Int,
    val username: String,
  ) : SshConnectionInfo {
    override val userName: String
      get() = username
  }
}
