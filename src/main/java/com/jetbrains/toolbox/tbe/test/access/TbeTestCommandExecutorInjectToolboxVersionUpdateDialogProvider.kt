/*
 * Fetches a ToolboxVersionUpdateDialogProvider from Koin whenever invoked, so the dependency is
 * resolved at use time against the receiver's scope, or the root scope for unscoped receivers.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TbeTestCommandExecutorInjectToolboxVersionUpdateDialogProvider(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ToolboxVersionUpdateDialogProvider> {
    override fun invoke(): ToolboxVersionUpdateDialogProvider {
        val scope = when (receiver) {
            is KoinScopeComponent -> receiver.scope
            else ->  receiver.getKoin().scopeRegistry.rootScope
        }
        // The qualifier and parameters pass through as given; null for either means no qualifier
        // or no injected arguments.
        return scope.get(ToolboxVersionUpdateDialogProvider::class, qualifier, parameters)
    }
}
