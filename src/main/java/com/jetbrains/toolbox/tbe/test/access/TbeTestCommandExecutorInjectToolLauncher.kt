/*
 * Resolves a ToolLauncher from Koin on each invocation, letting callers hold a cheap function
 * value and fetch the launcher only when needed.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectToolLauncher(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ToolLauncher> {
    override fun invoke(): ToolLauncher {
        // Use the receiver's own scope when it is scoped, else the root scope of its Koin
        // instance.
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        return scope.get(ToolLauncher::class, qualifier, parameters)
    }
}
