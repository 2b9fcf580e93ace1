package com.jetbrains.toolbox.openssh

/**
 * One configured ssh destination; each command runs as its own ssh process.
 */
interface SshConnection {
  val sshConnectionId: SshConnectionId

  /**
   * Runs [command] on the remote host. [allocateDynamicProxy] asks ssh for a SOCKS port
   * (SshProcess.dynamicForwardingPort); [allocatePty] asks for a terminal.
   */
  suspend fun executeCommand(
    command: Array<String>,
    redirectStderrToStdout: Boolean,
    allocateDynamicProxy: Boolean,
    allocatePty: Boolean,
  ): SshProcess
}
