package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

interface EnterpriseInvitationManager : ProtocolHandler {
  /** Offers to join the organization whose machine config is at [machineConfigUrl]. */
  suspend fun handleMachineConfigUrl(machineConfigUrl: String)

  /** The machine config at [configURL], once it's read and its server trusted; null when it can't be. */
  suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion?

  /** Closes the offer to join. */
  fun done()
}
