/*
 * Builds an EnterpriseCustomHeaderContributor for Koin by resolving its EnterpriseConfigManager
 * from the scope the definition is invoked with.
 */
package com.jetbrains.toolbox.enterprise

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CustomHeaderContributorDefinition : (Scope, ParametersHolder) -> EnterpriseCustomHeaderContributor {
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        EnterpriseCustomHeaderContributor(scope.get<EnterpriseConfigManager>())
}
