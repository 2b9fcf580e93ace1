/*
 * Supplies an EnterpriseToolOptionsProviderImpl built with no arguments, so neither the scope nor
 * the parameters holder is used.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseToolOptionsProviderFactory : (Scope, ParametersHolder) -> Any {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
            EnterpriseToolOptionsProviderImpl()
}
