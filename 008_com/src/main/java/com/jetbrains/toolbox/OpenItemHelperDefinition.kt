/*
 * Returns a fresh OpenItemHelperImpl, which needs no dependencies, so nothing is resolved from the
 * scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.projects.local.helper.OpenItemHelperImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class OpenItemHelperDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        return OpenItemHelperImpl()
    }
}
