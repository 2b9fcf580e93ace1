/*
 * Sealed error hierarchy, so a when over its three subclasses can be exhaustive.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.ssh.SshError

sealed class SshDeployException(cause: Throwable? = null): Exception(cause) {
  class UploadError(cause: Throwable): SshDeployException(cause)
  /**
   * No cause; holds SSH errors and a nullable exit code.
   */
  class ProcessFailed(val sshErrors: List<SshError>, val exitCode: Int?): SshDeployException()
  class PowershellCoreNotSupported : SshDeployException()
}
