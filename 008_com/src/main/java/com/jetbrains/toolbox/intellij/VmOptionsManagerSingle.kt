/*
 * Builds a VmOptionsManagerImpl for Koin, fetching both constructor dependencies from the scope by
 * the types the constructor declares for them.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class VmOptionsManagerSingle : Function2<Scope, ParametersHolder, VmOptionsManagerImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): VmOptionsManagerImpl = VmOptionsManagerImpl(scope.get(), scope.get())
}
