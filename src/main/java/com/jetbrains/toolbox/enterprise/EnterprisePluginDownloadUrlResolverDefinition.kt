/*
 * Gives Koin a new plugin download URL resolver on each call.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterprisePluginDownloadUrlResolverDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * The resolver has a no-argument constructor, so nothing is looked up in the scope.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterprisePluginDownloadUrlResolver()
}
