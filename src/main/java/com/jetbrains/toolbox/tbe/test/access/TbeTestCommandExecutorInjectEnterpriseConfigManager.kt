/*
 * Lazily fetches an EnterpriseConfigManager from Koin: invoke picks a scope from the receiver and
 * asks it for the instance under the optional qualifier and parameters.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectEnterpriseConfigManager(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<EnterpriseConfigManager> {
    override fun invoke(): EnterpriseConfigManager {
        // Only a KoinScopeComponent has its own scope; a plain KoinComponent reads from the global
        // root scope.
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        return scope.get(EnterpriseConfigManager::class, qualifier, parameters)
    }
}
