/*
 * Creates the UpdateManagerImpl instance for Koin, resolving its sixteen constructor dependencies
 * from the scope.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class UpdateManagerFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = with(scope) {
        // The concrete UpdateManagerImpl is built here; each get() infers its target type from the
        // matching constructor parameter.
        UpdateManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
}
