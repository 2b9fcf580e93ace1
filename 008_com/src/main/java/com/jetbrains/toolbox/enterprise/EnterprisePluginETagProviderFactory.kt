/*
 * Builds an EnterprisePluginETagProvider for Koin, resolving its fileSystem and
 * intellijDirectoriesPathResolver from the requesting scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Lookup parameters are unused here.
 */
val enterprisePluginETagProviderFactory: Function2<Scope, ParametersHolder, EnterprisePluginETagProvider> =
    { scope, _ ->
        EnterprisePluginETagProvider(
            fileSystem = scope.get(),
            intellijDirectoriesPathResolver = scope.get(),
        )
    }
