/*
 * Builds an EnterpriseFeedFilterProvider for Koin, resolving each dependency by type from the
 * requesting scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Lookup parameters are ignored, and any unbound dependency type makes scope.get() throw.
 */
val enterpriseFeedFilterProviderFactory: Function2<Scope, ParametersHolder, EnterpriseFeedFilterProvider> =
    { scope, _ ->
        EnterpriseFeedFilterProvider(
            downloadManager = scope.get(),
            accountManager = scope.get(),
            enterpriseConfigManager = scope.get(),
        )
    }
