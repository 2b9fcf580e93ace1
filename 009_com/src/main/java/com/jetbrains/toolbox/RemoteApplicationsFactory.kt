/*
 * Koin definition that builds RemoteApplications from four constructor arguments resolved from the
 * scope, ignoring passed parameters.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class RemoteApplicationsFactory : Function2<Scope, ParametersHolder, RemoteApplications> {
    override fun invoke(scope: Scope, params: ParametersHolder): RemoteApplications = RemoteApplications(scope.get(), scope.get(), scope.get(), scope.get())
}
