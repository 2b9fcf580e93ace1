/*
 * Creates an IntellijPluginManager for Koin; its single dependency is looked up in the scope by
 * the constructor's declared parameter type.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.plugin.IntellijPluginManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class IntellijPluginManagerFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = with(scope) {
        IntellijPluginManager(
            get()
        )
    }
}
