/*
 * Builds an EnterprisePluginDownloaderImpl for Koin, resolving DownloadManager, ShellEnvironment
 * and FileSystem from the scope in that constructor order, and ignores the ParametersHolder. All
 * three must already be registered, or the scope lookup fails.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloaderImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal typealias EnterprisePluginDownloaderSingle = (Scope, ParametersHolder) -> EnterprisePluginDownloaderImpl

/** Koin definition resolving the downloader's dependencies from the scope. */
internal val enterprisePluginDownloaderSingle: EnterprisePluginDownloaderSingle = { scope, _ ->
  EnterprisePluginDownloaderImpl(
    scope.get<DownloadManager>(),
    scope.get<ShellEnvironment>(),
    scope.get<FileSystem>()
  )
}
