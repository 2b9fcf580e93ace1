/*
 * Builds a new ApplicationsRefresherImpl on each call, taking its StorageManager and Clock from
 * the Koin scope it is handed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.datetime.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ApplicationsRefresherDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val storageManager = scope.get<StorageManager>()
        val clock = scope.get<Clock>()

        return ApplicationsRefresherImpl(storageManager, clock)
    }
}
