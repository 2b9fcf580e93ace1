/*
 * Creates a DataloreServiceGeneratorImpl from two dependencies, StorageManager and
 * OSIntegrationManager, which it looks up in the Koin scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.settings.StorageManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DataloreServiceGeneratorDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {

        val storageManager = scope.get<StorageManager>()
        val osIntegrationManager = scope.get<OSIntegrationManager>()

        // Arguments are passed by position in the order storage, then OS integration, matching the
        // constructor's parameter order.
        return DataloreServiceGeneratorImpl(storageManager, osIntegrationManager)
    }
}
