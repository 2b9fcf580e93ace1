package com.jetbrains.toolbox.api.remoteDev.ssh

/**
 * Where and how the host connects over SSH. A port of 0 means the default one.
 */
interface SshConnectionInfo {
  val host: String

  val port: Int

  val userName: String?

  /**
   * Whether the user's SSH configuration applies.
   */
  val shouldUseSystemConfiguration: Boolean
    get() = false

  /**
   * Whether keys come from the running SSH agent.
   */
  val shouldUseSystemSshAgent: Boolean
    get() = false
}
