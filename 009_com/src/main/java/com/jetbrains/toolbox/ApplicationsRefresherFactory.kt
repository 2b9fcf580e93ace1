/*
 * Builds an ApplicationsRefresher for Koin, resolving its six constructor arguments from the given
 * scope by their inferred parameter types.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ApplicationsRefresherFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = with(scope) {
        ApplicationsRefresher(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
