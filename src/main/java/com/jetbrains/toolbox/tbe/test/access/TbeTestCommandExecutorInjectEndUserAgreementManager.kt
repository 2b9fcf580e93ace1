/*
 * Supplies an EndUserAgreementManager from Koin on each invoke, resolving it in the component's
 * own scope when it has one and in the root scope otherwise.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.manager.EndUserAgreementManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Nothing is resolved at construction; each call to invoke looks the manager up again.
 */
class TbeTestCommandExecutorInjectEndUserAgreementManager(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> EndUserAgreementManager {
    override fun invoke(): EndUserAgreementManager =
        if (thisInject is KoinScopeComponent) {
            // The qualifier and parameters pass unchanged here and in the root-scope branch.
            thisInject.scope.get<EndUserAgreementManager>(
                qualifier = qualifier,
                parameters = parameters
            )
        } else {
            thisInject.getKoin().scopeRegistry.rootScope.get<EndUserAgreementManager>(
                qualifier = qualifier,
                parameters = parameters
            )
        }
}
