package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Slot

interface EnterpriseInvitationManager {
  fun getCandidateUserConfig(): Slot<ToolboxEnterpriseMachineConfigSuggestion>
}
