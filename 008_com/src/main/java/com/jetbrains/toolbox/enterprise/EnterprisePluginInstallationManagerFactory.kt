/*
 * Builds an EnterprisePluginInstallationManagerImpl for Koin, wiring seven collaborators that are
 * each resolved by type from the requesting scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Arguments are named, so reordering them is harmless; an unbound type makes scope.get() throw.
 */
val enterprisePluginInstallationManagerFactory: Function2<Scope, ParametersHolder, EnterprisePluginInstallationManagerImpl> =
    { scope, _ ->
        EnterprisePluginInstallationManagerImpl(
            accountManager = scope.get(),
            downloadManager = scope.get(),
            fileSystem = scope.get(),
            enterpriseConfigManager = scope.get(),
            enterprisePluginETagProvider = scope.get(),
            enterprisePluginDownloader = scope.get(),
            enterprisePluginInstaller = scope.get(),
        )
    }
