/*
 * Constructs an IntellijConfigDirectoryProvider for Koin from the LegacyVmOptionsManager found in
 * the scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.IntellijConfigDirectoryProvider
import com.jetbrains.toolbox.intellij.vmoptions.LegacyVmOptionsManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class IntellijConfigDirectoryProviderFactory : Function2<Scope, ParametersHolder, IntellijConfigDirectoryProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): IntellijConfigDirectoryProvider {
        // The local is named vmOptionsManager, but the type requested is LegacyVmOptionsManager,
        // not VmOptionsManager, so only that binding satisfies it.
        val vmOptionsManager = scope.get<LegacyVmOptionsManager>()

        return IntellijConfigDirectoryProvider(vmOptionsManager)
    }
}
