/*
 * Builds the enterprise plugins batch loader from eight Koin-resolved collaborators: available
 * tools, accounts, downloads, enterprise config, ETags, channel detection, download URL resolution
 * and downloading. EnterpriseRequiredPluginsManagerFactory asks the scope for this loader, so a
 * definition for it must exist for that manager to resolve.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloader
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterprisePluginsBatchLoaderFactory : (Scope, ParametersHolder) -> Any {

    /**
     * Each get runs left to right before the constructor is called, and the first missing
     * definition stops creation. The parameters holder is unused.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        EnterprisePluginsBatchLoader(
            availableToolProvider = scope.get<AvailableToolProvider>(),
            accountManager = scope.get<AccountManager>(),
            downloadManager = scope.get<DownloadManager>(),
            enterpriseConfigManager = scope.get<EnterpriseConfigManager>(),
            pluginETagProvider = scope.get<EnterprisePluginETagProvider>(),
            pluginChannelDetector = scope.get<EnterprisePluginChannelDetector>(),
            pluginDownloadUrlResolver = scope.get<EnterprisePluginDownloadUrlResolver>(),
            pluginDownloader = scope.get<EnterprisePluginDownloader>(),
        )
}
