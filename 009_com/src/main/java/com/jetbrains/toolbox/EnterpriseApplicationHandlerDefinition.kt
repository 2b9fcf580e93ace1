/*
 * Builds an EnterpriseApplicationHandler for Koin by resolving each of its twelve collaborators
 * from the scope by type and passing them in positionally; the ParametersHolder is never read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.LegacyEnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.plugin.LegacyEnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.plugin.LegacyEnterpriseUpdatePluginManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.network.DownloadManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseApplicationHandlerDefinition : Function2<Scope, ParametersHolder, EnterpriseApplicationHandler> {
    /**
     * Each get call looks up the definition registered for that type in the scope, so every one of
     * the twelve types must be declared there, or Koin throws when the handler is built.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): EnterpriseApplicationHandler {
        // Argument order must follow the constructor's parameter order.
        return EnterpriseApplicationHandler(
            p1.get<DownloadManager>(),
            p1.get<EnterpriseConfigManager>(),
            p1.get<AccountManager>(),
            p1.get<ApplicationPendingActions>(),
            p1.get<ChannelSettingsManager>(),
            p1.get<LocalApplications>(),
            p1.get<LocalApplicationsHistoryHolder>(),
            p1.get<LegacyEnterpriseVmOptionsManager>(),
            p1.get<LegacyEnterpriseUpdatePluginManager>(),
            p1.get<LegacyEnterpriseDisabledPluginsManager>(),
            p1.get<EnterpriseToolOptionsProvider>(),
            p1.get<ApplicationsRefresher>(),
        )
    }
}
