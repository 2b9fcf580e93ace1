/*
 * Provides Koin with a LegacyVmOptionsManager built from the scope's okio FileSystem and
 * VmOptionsValidator.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.vmoptions.LegacyVmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator

import okio.FileSystem

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LegacyVmOptionsManagerFactory : Function2<Scope, ParametersHolder, LegacyVmOptionsManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LegacyVmOptionsManager {
        val fileSystem = scope.get<FileSystem>()
        // Both dependencies are resolved before construction; if either has no binding, get throws
        // and no manager is created.
        val validator = scope.get<VmOptionsValidator>()

        return LegacyVmOptionsManager(fileSystem, validator)
    }
}
