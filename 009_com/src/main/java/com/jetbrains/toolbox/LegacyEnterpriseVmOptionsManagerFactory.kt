/*
 * Koin definition that constructs a LegacyEnterpriseVmOptionsManager from three dependencies
 * resolved in the scope, returned as Any to match Koin's scope-and-parameters definition
 * signature.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.LegacyEnterpriseVmOptionsManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LegacyEnterpriseVmOptionsManagerFactory : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = with(scope) {
        LegacyEnterpriseVmOptionsManager(
            get(),
            get(),
            get()
        )
    }
}
