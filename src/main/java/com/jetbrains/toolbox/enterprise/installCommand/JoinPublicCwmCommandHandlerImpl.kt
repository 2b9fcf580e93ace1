/*
 * Handles a public code-with-me join command by passing only its session URL to the join service.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService

/**
 * Joins the public code-with-me session the install command names.
 */
class JoinPublicCwmCommandHandlerImpl(private val codeWithMeJoinService: CodeWithMeJoinService) : JoinPublicCwmCommandHandler {
  override suspend fun handle(installCommand: InstallCommand.JoinPublicCwm) {
    // Any exception thrown by join propagates to the caller of handle.
    codeWithMeJoinService.join(installCommand.sessionURL)
  }
}
