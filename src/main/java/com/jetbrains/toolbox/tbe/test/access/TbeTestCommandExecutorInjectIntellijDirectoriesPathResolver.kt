/*
 * Supplies an IntellijDirectoriesPathResolver through Koin when invoked; the receiver, qualifier
 * and parameters are captured once at construction and reused on every lookup.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectIntellijDirectoriesPathResolver(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<IntellijDirectoriesPathResolver> {
    override fun invoke(): IntellijDirectoriesPathResolver {
        // Scoped receivers resolve within their own scope; all other receivers resolve from the
        // Koin root scope.
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        return scope.get(IntellijDirectoriesPathResolver::class, qualifier, parameters)
    }
}
