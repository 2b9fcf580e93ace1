/*
 * Koin definition that constructs an IntelliJStatusManagerImpl from three scope lookups, each
 * typed by the matching constructor parameter and resolved in argument order.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.IntelliJStatusManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class StatusManagerSingle : Function2<Scope, ParametersHolder, IntelliJStatusManagerImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntelliJStatusManagerImpl = IntelliJStatusManagerImpl(scope.get(), scope.get(), scope.get())
}
