package com.jetbrains.toolbox.api.remoteDev.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/**
 * One reason an SSH connection is not usable.
 */
interface SshValidationFailure

/**
 * Connects to an environment over SSH and reports what keeps the connection from being usable.
 */
interface SshConnectionValidator {
  /**
   * Empty when the connection is usable.
   */
  suspend fun validate(devEnvironmentId: String, config: SshConnectionInfo): List<SshValidationFailure>
}
