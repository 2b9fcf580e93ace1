/*
 * Per-line output hooks; tryParseResult may return null, and handleCustomStdoutLine does nothing
 * unless overridden.
 */
package com.jetbrains.app.daemon.ssh.deploy

interface SshDeployOutputCallbacks<R> {
  fun tryParseResult(line: String): R?
  suspend fun handleCustomStdoutLine(line: String) = Unit
}
