/*
 * Backs the prompt to join an enterprise setup from a suggested machine config. accept() stores
 * the suggestion, closes the invitation, starts a login and opens the returned URL through the OS.
 * done() only closes the invitation, without accepting or logging in.
 */
package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.integration.OSIntegrationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

data class JoinEnterpriseViewModel(
    private val configSuggestion: ToolboxEnterpriseMachineConfigSuggestion,
    private val invitationManager: EnterpriseInvitationManager,
    private val configManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val osIntegration: OSIntegrationManager,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Read from the suggestion on each access rather than stored.
     */
    val machineConfig: TbeMachineConfig
        get() = configSuggestion.config

    fun accept() {
        // Returns at once. The steps run in order on coroutineScope, so an exception in an earlier
        // step stops the later ones.
        coroutineScope.launch {
            configManager.acceptConfigFromLink(configSuggestion)
            invitationManager.done()

            val loginUrl = enterpriseAccountProvider.initiateLogin(machineConfig)
            osIntegration.openUrl(loginUrl)
        }
    }

    fun done() {
        invitationManager.done()
    }
}
