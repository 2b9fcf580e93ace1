/*
 * Builds an enterprise account provider from a non-null machine config and registers it with the
 * account manager.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProviderManager

class ConfigProviderRegistrar(
    private val enterpriseAccountProviderManager: ToolboxEnterpriseAccountProviderManager,
    private val accountManager: AccountManagerImpl
) {
    /**
     * Declared as an operator invoke, so an instance can be called like a function or passed as a
     * function reference to a flow collector.
     */
    suspend operator fun invoke(config: TbeMachineConfig?) {
        if (config != null) {
            val provider = enterpriseAccountProviderManager.createProvider(config)
            accountManager.registerProvider(provider)
        }
    }
}
