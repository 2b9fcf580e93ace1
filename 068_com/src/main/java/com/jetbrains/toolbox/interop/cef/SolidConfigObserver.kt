/*
 * Keeps enterprise account providers in step with the solid enterprise config by passing each
 * emitted config, null or not, to a ConfigProviderRegistrar.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProviderManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import kotlinx.coroutines.flow.collectLatest

class SolidConfigObserver(
    private val enterpriseConfigManager: EnterpriseConfigManagerImpl,
    private val enterpriseAccountProviderManager: ToolboxEnterpriseAccountProviderManager,
    private val accountManager: AccountManagerImpl
) {
    suspend fun run() {
        // collectLatest cancels a registration still in progress when a newer config arrives. A
        // single registrar instance serves all emissions.
        enterpriseConfigManager.solidConfig.collectLatest(
            ConfigProviderRegistrar(
                enterpriseAccountProviderManager,
                accountManager
            )::invoke
        )
    }
}
