/*
 * Wraps a Koin lookup of WindowManager as a plain function: the scope of a KoinScopeComponent is
 * used when the component is one, otherwise the application's root scope.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.WindowManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * thisInject only picks the scope; the manager is never stored here.
 */
class TbeTestCommandExecutorInjectWindowManager(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> WindowManager {
    /**
     * Resolved again on every call; qualifier and parameters pass unchanged to whichever scope the
     * component type selects.
     */
    override fun invoke(): WindowManager =
        if (thisInject is KoinScopeComponent) {
            thisInject.scope.get<WindowManager>(
                qualifier = qualifier,
                parameters = parameters
            )
        } else {
            // Reached for components that do not implement KoinScopeComponent.
            thisInject.getKoin().scopeRegistry.rootScope.get<WindowManager>(
                qualifier = qualifier,
                parameters = parameters
            )
        }
}
