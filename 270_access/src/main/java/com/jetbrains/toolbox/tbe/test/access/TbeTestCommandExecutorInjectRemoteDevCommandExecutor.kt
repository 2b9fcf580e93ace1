/*
 * Resolves a RemoteDevCommandExecutor from Koin each time the function is invoked, so the lookup
 * waits until first use instead of happening at construction.
 */
package com.jetbrains.toolbox.tbe.test.access

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectRemoteDevCommandExecutor(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<RemoteDevCommandExecutor> {
    override fun invoke(): RemoteDevCommandExecutor {
        // A scoped component resolves from its own scope; any other component falls back to the
        // Koin root scope.
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        return scope.get(RemoteDevCommandExecutor::class, qualifier, parameters)
    }
}
