/*
 * Supplies the default remote-log prefix: environment id, class name, then "REMOTE-LOG: ".
 */
package com.jetbrains.app.daemon.ssh.deploy

internal object DefaultSshDeployLoggingCallbacks : SshDeployLoggingCallbacks {
  override fun getLogMessagePrefix(environmentId: String, className: String): String =
    "$environmentId $className REMOTE-LOG: "
}
