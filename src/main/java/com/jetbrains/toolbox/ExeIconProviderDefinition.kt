package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ExeIconProviderDefinition : Function2<Scope, ParametersHolder, ExeIconProviderImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ExeIconProviderImpl {
        // Needs nothing from the scope; scope and parameters are both ignored.
        return ExeIconProviderImpl()
    }
}
