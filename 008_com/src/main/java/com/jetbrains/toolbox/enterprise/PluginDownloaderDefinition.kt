/*
 * Creates an EnterprisePluginDownloaderImpl from the DownloadManager, ShellEnvironment and okio
 * FileSystem registered in the Koin scope passed to invoke.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloaderImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PluginDownloaderDefinition : (Scope, ParametersHolder) -> EnterprisePluginDownloaderImpl {
    /**
     * The FileSystem is taken from the scope rather than built here, so a FileSystem binding must
     * exist alongside the other two.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = EnterprisePluginDownloaderImpl(
        scope.get<DownloadManager>(),
        scope.get<ShellEnvironment>(),
        scope.get<FileSystem>()
    )
}
