/*
 * Looks up an ExitTrigger in Koin each time it is called, using the receiver's own scope if it has
 * one and the root scope otherwise.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ExitTrigger
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectExitTrigger(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ExitTrigger> {
    override fun invoke(): ExitTrigger {
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        // A null qualifier or null parameters select the unqualified definition with no injected
        // arguments.
        return scope.get(ExitTrigger::class, qualifier, parameters)
    }
}
