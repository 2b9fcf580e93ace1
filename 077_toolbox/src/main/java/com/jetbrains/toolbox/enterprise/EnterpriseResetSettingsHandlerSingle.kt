/*
 * Builds an EnterpriseResetSettingsHandler for Koin from two other enterprise components,
 * EnterpriseDisabledPluginsManager and EnterpriseToolConfigurator, so both must be resolvable from
 * the same scope.
 */
package com.jetbrains.toolbox.enterprise

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal typealias EnterpriseResetSettingsHandlerSingle = (Scope, ParametersHolder) -> EnterpriseResetSettingsHandler

/** Koin definition resolving the handler's dependencies from the scope. */
internal val enterpriseResetSettingsHandlerSingle: EnterpriseResetSettingsHandlerSingle = { scope, _ ->
  EnterpriseResetSettingsHandler(
    scope.get<EnterpriseDisabledPluginsManager>(),
    scope.get<EnterpriseToolConfigurator>()
  )
}
