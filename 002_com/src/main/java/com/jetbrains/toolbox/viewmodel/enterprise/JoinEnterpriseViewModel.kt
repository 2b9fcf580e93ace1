/*
 * Backs a join screen for a suggested enterprise machine config, exposing that config and whether
 * a connection follows the join; accepting runs config acceptance, invitation completion and
 * opening the login URL built from the config, in that order, in one coroutine.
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
    private val cwmConnectionAfter: Boolean,
    private val invitationManager: EnterpriseInvitationManager,
    private val configManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val osIntegration: OSIntegrationManager,
    private val coroutineScope: CoroutineScope,
) {
    val machineConfig: TbeMachineConfig
        get() = configSuggestion.config
    val willConnectToCwmAfterJoin: Boolean get() = cwmConnectionAfter

    /**
     * Since the steps run one after another in the launched coroutine, the login URL is opened
     * only after acceptance and completion return, and an exception in an earlier step skips the
     * later ones.
     */
    fun accept() {
        coroutineScope.launch {
            configManager.acceptConfigFromLink(configSuggestion)
            invitationManager.done()
            osIntegration.openUrl(enterpriseAccountProvider.initiateLogin(machineConfig))
        }
    }

    /**
     * Finishes the invitation without accepting the config or opening any URL.
     */
    fun done() {
        invitationManager.done()
    }
}
