/*
 * Koin definition that builds a StatisticsManagerImpl from four constructor arguments resolved
 * from the scope, ignoring passed parameters.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class StatisticsManagerImplFactory : Function2<Scope, ParametersHolder, StatisticsManagerImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): StatisticsManagerImpl =
        StatisticsManagerImpl(scope.get(), scope.get(), scope.get(), scope.get())
}
