/*
 * Makes a LocalApplicationsActiveHandler for Koin; its only dependency, the
 * LocalApplicationsHistoryHolder, is fetched from the scope, and the parameters holder is ignored.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class LocalApplicationsActiveHandlerDefinition : Function2<Scope, ParametersHolder, LocalApplicationsActiveHandler> {
    override fun invoke(p1: Scope, p2: ParametersHolder): LocalApplicationsActiveHandler {
        return LocalApplicationsActiveHandler(
            p1.get<LocalApplicationsHistoryHolder>(),
        )
    }
}
