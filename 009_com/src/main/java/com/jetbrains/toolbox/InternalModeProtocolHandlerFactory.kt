/*
 * Koin definition that builds an InternalModeProtocolHandler; each of its three constructor
 * arguments is looked up in the scope, and passed parameters are ignored.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class InternalModeProtocolHandlerFactory : Function2<Scope, ParametersHolder, InternalModeProtocolHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): InternalModeProtocolHandler = InternalModeProtocolHandler(scope.get(), scope.get(), scope.get())
}
