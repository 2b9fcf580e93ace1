/*
 * Wires an EnterpriseResetSettingsHandler for Koin from the EnterpriseDisabledPluginsManager and
 * EnterpriseToolConfigurator found in the given scope, in that constructor order.
 */
package com.jetbrains.toolbox.enterprise

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ResetSettingsHandlerDefinition : (Scope, ParametersHolder) -> EnterpriseResetSettingsHandler {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = EnterpriseResetSettingsHandler(
        scope.get<EnterpriseDisabledPluginsManager>(),
        scope.get<EnterpriseToolConfigurator>()
    )
}
