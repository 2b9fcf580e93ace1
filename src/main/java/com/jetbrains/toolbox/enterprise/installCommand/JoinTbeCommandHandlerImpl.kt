package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler

/**
 * Offers to join the organization whose machine config the install command names.
 */
class JoinTbeCommandHandlerImpl(private val invitationManager: EnterpriseInvitationManager) : JoinTbeCommandHandler {
  override suspend fun handle(installCommand: InstallCommand.JoinTbe) {
    invitationManager.handleMachineConfigUrl(installCommand.machineConfigUrl.toString())
  }
}
