package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ExeIconProviderDefinition : Function2<Scope, ParametersHolder, ExeIconProviderImpl> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ExeIconProviderImpl {
        // Needs nothing from the scope; p1 and p2 are both ignored.
        return ExeIconProviderImpl()
    }
}
