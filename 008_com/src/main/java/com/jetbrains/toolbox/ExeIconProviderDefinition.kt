/*
 * Creates an ExeIconProviderImpl with no dependencies, so the scope is never consulted.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ExeIconProviderDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        return ExeIconProviderImpl()
    }
}
