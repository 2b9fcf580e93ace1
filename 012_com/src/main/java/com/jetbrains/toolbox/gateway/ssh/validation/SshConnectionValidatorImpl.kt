/*
 * Validates an SSH configuration for one environment of a fixed provider by opening a connection
 * through the SSH client and running internal checks over it.
 */
package com.jetbrains.toolbox.gateway.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.withConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SshConnectionValidatorImpl private constructor(private val forProvider: String, private val sshClient: SshClient) : SshConnectionValidator {
  override suspend fun validate(
    devEnvironmentId: String,
    config: SshConnectionInfo,
  ): List<SshValidationFailure> = withContext(Dispatchers.IO) {
    // Provider comes from the constructor; no workspace name is set.
    val envId = DevEnvironmentId(provider = forProvider, id = devEnvironmentId, workspaceName = null)
    // Checks run with the connection as receiver; their failure list is returned.
    withConnection(sshClient, envId, config) { InternalSshConnectionValidator.validate(this) }
  }
}
