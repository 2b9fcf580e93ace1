/*
 * Builds a LegacyEnterpriseUpdatePluginManager for Koin, resolving all six constructor
 * dependencies from the calling scope; if one cannot be resolved, Koin throws when the instance is
 * created.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.plugin.LegacyEnterpriseUpdatePluginManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LegacyEnterpriseUpdatePluginManagerFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = with(scope) {
        LegacyEnterpriseUpdatePluginManager(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
