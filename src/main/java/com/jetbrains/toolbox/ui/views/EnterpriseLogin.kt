/*
 * Starts enterprise login: the account provider builds a login URL from the given machine config,
 * and the OS integration manager opens it.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.manager.OSIntegrationManager

suspend fun enterpriseLogin(osIntegrationManager: OSIntegrationManager, enterpriseAccountProvider: ToolboxEnterpriseAccountProvider, actualConfig: TbeMachineConfig) {
    osIntegrationManager.openUrl(enterpriseAccountProvider.initiateLogin(actualConfig))
}
