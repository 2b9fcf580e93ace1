/*
 * Routes the SSH authentication events of one connection to the authentication manager, and passes
 * the process id into every manager call. A session is created when authentication starts, each
 * method tried is registered, success closes the session, and failures and askpass requests are
 * reported. Any other event is ignored.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.toolbox.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.toolbox.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.openssh.SshPromptHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info

internal class ToolboxSshEventHandler(
  private val id: SshConnectionId,
  private val connectionInfo: ConnectionInfo,
  private val authenticationManager: SshAuthenticationManager,
  private val promptHandler: SshPromptHandler,
) {
  suspend fun handle(sshProcess: SshProcess, event: SshEvent) {
    when (event) {
      is SshEvent.AuthenticationStarted -> {
        Logger.info("Authentication started for host: ${event.host} as user: ${event.user}")
        // The prompt handler and the shouldAskForPassword flag are passed to the manager only
        // here, when the session is created.
        authenticationManager.createSession(sshProcess.id, id, promptHandler, connectionInfo.shouldAskForPassword)
      }

      is SshEvent.AuthenticationMethodStarted -> {
        Logger.info("Authentication method started: ${event.method}")
        authenticationManager.registerAuthMethod(sshProcess.id, event.method)
      }

      SshEvent.AuthenticationFinished -> {
        Logger.info("Authentication succeeded for connection: $id")
        authenticationManager.closeSession(sshProcess.id)
      }

      SshEvent.AuthenticationFailed -> {
        Logger.info("Authentication failed for connection: $id.")
        // A failure reports an error but does not close the session; in this handler only
        // AuthenticationFinished closes it.
        authenticationManager.reportError(sshProcess.id, "Authentication failed")
      }

      SshEvent.AskpassRequested -> authenticationManager.reportAskpassRequest(sshProcess.id)

      else -> {
        // Ignore unhandled events
      }
    }
  }
}
