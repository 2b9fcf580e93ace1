/*
 * Koin definition function that ignores its scope and parameters and returns a new
 * DevEnvironmentProviderId wrapping the locator's plugin id on each call.
 */
package com.jetbrains.toolbox.gateway

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PluginServiceLocatorKoinSingle(
  private val locator: PluginServiceLocator,
) : (Scope, ParametersHolder) -> DevEnvironmentProviderId {
  override fun invoke(scope: Scope, parameters: ParametersHolder): DevEnvironmentProviderId {
    return DevEnvironmentProviderId(locator.pluginId.id)
  }
}
