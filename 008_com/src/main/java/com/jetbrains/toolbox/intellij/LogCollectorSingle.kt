/*
 * Koin definition producing an IntelliJLogCollector; each of its three constructor arguments is
 * looked up in the scope by its parameter type.
 */
package com.jetbrains.toolbox.intellij

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LogCollectorSingle : Function2<Scope, ParametersHolder, IntelliJLogCollector> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntelliJLogCollector =
            IntelliJLogCollector(scope.get(), scope.get(), scope.get())

}
