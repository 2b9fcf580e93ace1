/*
 * Koin definition for IntellijPluginInstallerImpl: both constructor dependencies are resolved from
 * the scope, and creation fails if either type has no registered definition.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PluginInstallerSingle : Function2<Scope, ParametersHolder, IntellijPluginInstallerImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntellijPluginInstallerImpl = IntellijPluginInstallerImpl(scope.get(), scope.get())
}
