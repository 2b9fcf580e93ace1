package com.jetbrains.toolbox

import com.jetbrains.toolbox.resharper.ReSharperHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ReSharperHelperFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = with(scope) {
        ReSharperHelper(
            get(),
            get()
        )
    }
}
