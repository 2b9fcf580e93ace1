/*
 * Provides an ApplicationsRefresher on demand by looking it up in Koin whenever invoke is called,
 * passing the stored qualifier and parameters through unchanged.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefresher
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectApplicationsRefresher(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ApplicationsRefresher> {
    override fun invoke(): ApplicationsRefresher {
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        // Resolution happens on each call, so a missing definition surfaces here as a Koin
        // exception rather than at construction.
        return scope.get(ApplicationsRefresher::class, qualifier, parameters)
    }
}
