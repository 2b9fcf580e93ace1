/*
 * Acts as a lazy provider for ToolRunningStatusChecker: invoke selects a Koin scope based on
 * whether the receiver is scoped and requests the type with the stored qualifier and parameters.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectToolRunningStatusChecker(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ToolRunningStatusChecker> {
    override fun invoke(): ToolRunningStatusChecker {
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        // A missing definition makes Koin throw at this call, not when the provider is built.
        return scope.get(ToolRunningStatusChecker::class, qualifier, parameters)
    }
}
