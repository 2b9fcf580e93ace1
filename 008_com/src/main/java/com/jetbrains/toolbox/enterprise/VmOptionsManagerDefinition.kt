/*
 * Wraps the VmOptionsManager found in the Koin scope into an EnterpriseVmOptionsManager, the type
 * the tool configurator definition resolves.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class VmOptionsManagerDefinition : (Scope, ParametersHolder) -> EnterpriseVmOptionsManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        EnterpriseVmOptionsManager(scope.get<VmOptionsManager>())
}
