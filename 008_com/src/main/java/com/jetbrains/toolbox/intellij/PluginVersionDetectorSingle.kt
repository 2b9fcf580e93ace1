/*
 * Creates an IntellijPluginVersionDetectorImpl for Koin; its one constructor argument is pulled
 * from the scope, so that type must be resolvable when this definition runs.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetectorImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PluginVersionDetectorSingle : Function2<Scope, ParametersHolder, IntellijPluginVersionDetectorImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntellijPluginVersionDetectorImpl = IntellijPluginVersionDetectorImpl(scope.get())
}
