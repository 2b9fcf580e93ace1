/*
 * Creates an enterprise notification manager whose only dependency is a kotlinx-datetime Clock
 * taken from the Koin scope.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.datetime.Clock

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseNotificationManagerFactory : (Scope, ParametersHolder) -> Any {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        EnterpriseNotificationManager(
            clock = scope.get<Clock>(),
        )
}
