/*
 * Koin definition that returns a new IntelliJResetSettingsHandler, resolving its four constructor
 * arguments from the scope, each by its parameter type, in declaration order.
 */
package com.jetbrains.toolbox.intellij

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ResetSettingsHandlerSingle : Function2<Scope, ParametersHolder, IntelliJResetSettingsHandler> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntelliJResetSettingsHandler {
        return IntelliJResetSettingsHandler(scope.get(), scope.get(), scope.get(), scope.get())
    }
}
