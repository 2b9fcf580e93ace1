/*
 * Builds an IntellijDirectoriesPathResolverImpl for Koin, taking its one constructor dependency
 * from the scope by the parameter's declared type.
 */
package com.jetbrains.toolbox.intellij

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DirectoriesPathResolverSingle : Function2<Scope, ParametersHolder, IntellijDirectoriesPathResolverImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntellijDirectoriesPathResolverImpl = IntellijDirectoriesPathResolverImpl(scope.get())
}
