/*
 * Creates an IntelliJResponseManagerImpl when Koin resolves it, with the single constructor
 * dependency obtained through scope.get() by its expected parameter type.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ResponseManagerSingle : Function2<Scope, ParametersHolder, IntelliJResponseManagerImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntelliJResponseManagerImpl = IntelliJResponseManagerImpl(scope.get())

}
