/*
 * Builds a DataloreServiceGeneratorImpl for Koin by resolving its StorageManager from the given
 * scope and passing it to the constructor, so each invoke call constructs a new instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DataloreServiceGeneratorImplFactory : Function2<Scope, ParametersHolder, DataloreServiceGeneratorImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DataloreServiceGeneratorImpl {
        val storageManager = scope.get<StorageManager>()

        return DataloreServiceGeneratorImpl(storageManager)
    }
}
