/*
 * Assembles the enterprise plugin installation manager from seven dependencies taken from the Koin
 * scope. Among them are the ETag provider that EnterprisePluginETagProviderFactory constructs, the
 * plugin downloader and the plugin installer.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloader
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.network.DownloadManager

import okio.FileSystem

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterprisePluginInstallationManagerFactory : (Scope, ParametersHolder) -> Any {

    /**
     * The arguments are named, so reordering these lines changes only the order in which scope.get
     * resolves each type, not which constructor parameter receives it.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        EnterprisePluginInstallationManagerImpl(
            accountManager = scope.get<AccountManager>(),
            downloadManager = scope.get<DownloadManager>(),
            fileSystem = scope.get<FileSystem>(),
            enterpriseConfigManager = scope.get<EnterpriseConfigManager>(),
            pluginETagProvider = scope.get<EnterprisePluginETagProvider>(),
            pluginDownloader = scope.get<EnterprisePluginDownloader>(),
            pluginInstaller = scope.get<EnterprisePluginInstaller>(),
        )
}
