/*
 * Koin definition function that creates a BackgroundTaskScheduler, pulling both constructor
 * dependencies from the scope it is invoked with.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class BackgroundTaskSchedulerFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = with(scope) {
        BackgroundTaskScheduler(
            get(),
            get()
        )
    }
}
