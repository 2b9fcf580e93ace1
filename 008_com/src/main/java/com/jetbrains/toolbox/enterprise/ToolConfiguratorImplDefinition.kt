/*
 * Assembles EnterpriseToolConfiguratorImpl from nine dependencies resolved by type from the Koin
 * scope, including the VM options manager and restarter that sibling definitions produce.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.network.DownloadManager
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ToolConfiguratorImplDefinition : (Scope, ParametersHolder) -> EnterpriseToolConfiguratorImpl {
    /**
     * Lookups run top to bottom because Kotlin evaluates arguments left to right; if any type
     * lacks a binding, Koin's get throws at that point and no configurator is built, so a new
     * dependency needs both a binding and a matching position here.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = EnterpriseToolConfiguratorImpl(
        scope.get<EnterpriseConfigManager>(),
        scope.get<EnterpriseVmOptionsManager>(),
        scope.get<EnterpriseDisabledPluginsManager>(),
        scope.get<EnterpriseRequiredPluginsManager>(),
        scope .get<EnterpriseToolOptionsProvider>(),
        scope .get<EnterpriseIntelliJToolRestarter>(),
        scope.get<FileSystem>(),
        scope.get<DownloadManager>(),
        scope.get<AccountManager>()
    )
}
