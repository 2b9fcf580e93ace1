/*
 * Holds the bootstrap one-liners and the full deploy scripts, for PowerShell and POSIX shell.
 */
package com.jetbrains.app.daemon.ssh.deploy

interface DeployScriptSet {
  val powershellBootstrapScriptOneliner: String
  val posixBootstrapScriptOneliner: String
  val deployPowershellScriptContent: String
  val deployShellScriptContent: String
}
