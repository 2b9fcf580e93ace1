package com.jetbrains.toolbox.gateway.ssh.validation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.withConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validates SSH connections for one provider's environments; the provider id is paired with each
 * plain environment id passed to validate.
 */
internal class SshConnectionValidatorImpl(
  private val forProvider: DevEnvironmentProviderId,
  private val sshClient: SshClient
) : SshConnectionValidator {

  /**
   * Opens an SSH connection to the environment and validates it.
   *
   * @param devEnvironmentId - id of devEnvironment
   * @param config - connection configuration
   *
   * @return list of validation failures
   * */
  override suspend fun validate(devEnvironmentId: String, config: SshConnectionInfo): List<SshValidationFailure> =
    withContext(Dispatchers.IO) {
      // Both the connect call and the validation run on Dispatchers.IO, so the caller's dispatcher
      // is not blocked.
      sshClient.withConnection(DevEnvironmentId(forProvider, devEnvironmentId), config) {
        InternalSshConnectionValidator.validate(it, config.host)
      }
    }

}
