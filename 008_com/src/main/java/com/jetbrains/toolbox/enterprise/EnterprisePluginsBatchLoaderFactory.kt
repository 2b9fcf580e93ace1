/*
 * Builds an EnterprisePluginsBatchLoader for Koin, resolving eight collaborators by type from the
 * requesting scope, among them the plugin ETag provider, channel detector, download URL resolver
 * and downloader.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Nothing comes from ParametersHolder; a missing binding makes scope.get() throw.
 */
val enterprisePluginsBatchLoaderFactory: Function2<Scope, ParametersHolder, EnterprisePluginsBatchLoader> =
    { scope, _ ->
        EnterprisePluginsBatchLoader(
            availableToolProvider = scope.get(),
            accountManager = scope.get(),
            downloadManager = scope.get(),
            enterpriseConfigManager = scope.get(),
            enterprisePluginETagProvider = scope.get(),
            enterprisePluginChannelDetector = scope.get(),
            enterprisePluginDownloadUrlResolver = scope.get(),
            enterprisePluginDownloader = scope.get(),
        )
    }
