package com.jetbrains.toolbox.gateway.ssh.model

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import kotlinx.serialization.Serializable

/**
 * One SSH destination of the SSH environments provider, as parsed from a connection string and kept in its settings.
 * A port of 0 means the default one; [alias] is the name the user gave it, [timeoutMillis] the connection timeout.
 */
@Serializable
data class Endpoint(
  override val host: String,
  override val port: Int,
  val user: String?,
  val usePrivateKeys: Boolean,
  val privateKeyPaths: MutableList<String>? = null,
  val sshConfigPath: String? = null,
  val originalConnectionString: String? = null,
  val alias: String? = null,
  val timeoutMillis: Long? = null,
) : SshConnectionInfo {
  override val userName: String?
    get() = user

  // An endpoint is what `ssh` is given on its command line, so the user's ssh config and agent apply as they do there.
  override val shouldUseSystemConfiguration: Boolean
    get() = true

  override val shouldUseSystemSshAgent: Boolean
    get() = true
}
