/*
 * Handles the outcome of adding a key with ssh-add. A success does nothing. A failure is passed,
 * with the key path and the error message, to the prompt handler. A user cancellation is only
 * logged.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.toolbox.openssh.SshPromptHandler
import com.jetbrains.toolbox.openssh.runner.SshAddContext
import com.jetbrains.toolbox.openssh.runner.SshAddResult
import com.jetbrains.toolbox.openssh.runner.SshListener
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info

internal class SshAddResultSshListenerImpl(
  private val sshPromptHandler: SshPromptHandler,
) : SshListener {
  override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
    when (result) {
      SshAddResult.Success -> Unit
      is SshAddResult.Failure -> sshPromptHandler.notifyAddKeyToAgentFailed(context.keyPath, result.errorMessage)
      SshAddResult.CancelledByUser -> Logger.info("The addition of SSH key: '${context.keyPath}' was cancelled by the user")
    }
  }
}
