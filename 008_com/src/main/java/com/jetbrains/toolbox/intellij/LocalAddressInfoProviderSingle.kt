/*
 * Creates an IntelliJLocalAddressInfoProviderImpl as a Koin definition; each of its two
 * constructor arguments comes from scope.get(), looked up by the type expected at that position.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJLocalAddressInfoProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LocalAddressInfoProviderSingle : Function2<Scope, ParametersHolder, IntelliJLocalAddressInfoProviderImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntelliJLocalAddressInfoProviderImpl = IntelliJLocalAddressInfoProviderImpl(scope.get(), scope.get())
}
