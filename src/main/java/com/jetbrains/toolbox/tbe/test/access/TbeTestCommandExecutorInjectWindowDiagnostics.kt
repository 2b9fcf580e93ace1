/*
 * Provides WindowDiagnostics on demand by resolving it from Koin each time invoke runs, rather
 * than holding an instance.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.WindowDiagnostics
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectWindowDiagnostics(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<WindowDiagnostics> {
    override fun invoke(): WindowDiagnostics {
        // KoinScopeComponent receivers use their own scope; any other KoinComponent uses the root
        // scope from its Koin instance.
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        return scope.get(WindowDiagnostics::class, qualifier, parameters)
    }
}
