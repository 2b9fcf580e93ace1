/*
 * Builds an IntelliJNotifierImpl when Koin runs this definition, passing one dependency fetched
 * from the scope by the constructor's parameter type.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifierImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class NotifierSingle : Function2<Scope, ParametersHolder, IntelliJNotifierImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntelliJNotifierImpl = IntelliJNotifierImpl(scope.get())
}
