/*
 * Builds an ApplicationPendingActions for Koin by pulling its ProgressManager and CoroutineScope
 * out of the resolving scope; the parameters holder goes unused.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ApplicationPendingActionsDefinition : Function2<Scope, ParametersHolder, ApplicationPendingActions> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ApplicationPendingActions {
        return ApplicationPendingActions(
            p1.get<ProgressManager>(),
            p1.get<CoroutineScope>(),
        )
    }
}
