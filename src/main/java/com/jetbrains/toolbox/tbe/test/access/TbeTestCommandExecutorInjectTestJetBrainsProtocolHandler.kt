/*
 * Defers obtaining a TestJetBrainsProtocolHandler from Koin until the function is invoked,
 * choosing the lookup scope from the kind of receiver.
 */
package com.jetbrains.toolbox.tbe.test.access

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectTestJetBrainsProtocolHandler(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<TestJetBrainsProtocolHandler> {
    override fun invoke(): TestJetBrainsProtocolHandler {
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        // Each call repeats the lookup; whether it returns the same instance depends on how the
        // type is defined in Koin.
        return scope.get(TestJetBrainsProtocolHandler::class, qualifier, parameters)
    }
}
