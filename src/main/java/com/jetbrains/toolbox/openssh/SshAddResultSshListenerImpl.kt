/*
 * Reacts after an ssh-add attempt: it hands failures to the prompt handler for the user, only logs
 * cancellations, and takes no action on success.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.openssh.runner.SshAddContext
import com.jetbrains.toolbox.openssh.runner.SshAddResult
import com.jetbrains.toolbox.openssh.runner.SshListener
import org.tinylog.kotlin.Logger

class SshAddResultSshListenerImpl(
    private val sshPromptHandler: SshPromptHandler
) : SshListener {
    override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
        when (result) {
            SshAddResult.Success -> {
                // Do nothing
            }

            is SshAddResult.Failure -> {
                // Both the key path and the error message are passed on, so the user sees which
                // key failed and why.
                sshPromptHandler.notifyAddKeyToAgentFailed(context.keyPath, result.errorMessage)
            }

            SshAddResult.CancelledByUser -> {
                Logger.info("The addition of SSH key: '${context.keyPath}' was cancelled by the user")
            }
        }
    }
}
