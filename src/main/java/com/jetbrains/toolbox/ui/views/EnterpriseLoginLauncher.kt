/*
 * Starts enterprise sign-in by asking the provider for a login URL built from the machine config,
 * then opening it through OS integration.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.manager.OSIntegrationManager

private class EnterpriseLoginLauncher(
    private val osIntegrationManager: OSIntegrationManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val actualConfig: TbeMachineConfig
) {
    /**
     * This is suspend, so it must run inside a coroutine.
     */
    suspend operator fun invoke() {
        val url = enterpriseAccountProvider.initiateLogin(actualConfig)
        osIntegrationManager.openUrl(url)
    }
}
