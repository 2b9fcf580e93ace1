/*
 * Turns SSH process events into calls on the authentication manager, keyed by the process id. A
 * session opens when authentication starts and receives the prompt handler and password flag.
 * Methods and askpass requests are then recorded against it, and it closes on success. The
 * connection id appears only in the log messages.
 */
package com.jetbrains.toolbox.openssh

import org.tinylog.kotlin.Logger

internal class ToolboxSshEventHandler(
    private val id: SshConnectionId,
    private val connectionInfo: ConnectionInfo,
    private val authenticationManager: SshAuthenticationManager,
    private val promptHandler: SshPromptHandler,
) {

    suspend fun handle(sshProcess: SshProcess, event: SshEvent) {
        when (event) {
            // Failure only reports an error and does not close the session here, unlike
            // AuthenticationFinished.
            SshEvent.AuthenticationFailed -> {
                Logger.info("Authentication failed for connection: $id.")
                authenticationManager.reportError(sshProcess.id, "Authentication failed")
            }

            is SshEvent.AuthenticationStarted -> {

                Logger.info("Authentication started for host: ${event.host} as user: ${event.user}")
                authenticationManager.createSession(
                    sshProcess.id, id, promptHandler, connectionInfo.shouldAskForPassword
                )
            }

            is SshEvent.AuthenticationMethodStarted -> {

                Logger.info("Authentication method started: ${event.method}")
                authenticationManager.registerAuthMethod(sshProcess.id, event.method)
            }

            SshEvent.AuthenticationFinished -> {

                Logger.info("Authentication succeeded for connection: $id")
                authenticationManager.closeSession(sshProcess.id)
            }

            SshEvent.AskpassRequested -> {

                authenticationManager.reportAskpassRequest(sshProcess.id)
            }
        }
    }
}
