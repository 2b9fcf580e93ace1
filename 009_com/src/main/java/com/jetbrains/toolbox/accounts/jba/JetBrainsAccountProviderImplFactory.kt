/*
 * Koin factory for JetBrainsAccountProviderImpl. Each of the seven constructor arguments is
 * resolved from the scope by the type inferred from its position, so their order must match the
 * constructor.
 */
package com.jetbrains.toolbox.accounts.jba

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class JetBrainsAccountProviderImplFactory : (Scope, ParametersHolder) -> JetBrainsAccountProviderImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JetBrainsAccountProviderImpl {
        return JetBrainsAccountProviderImpl(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
