/*
 * Creates the enterprise plugin-install protocol handler as a Koin definition, pulling each of its
 * six collaborators from the given scope by type.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseInstallPluginProtocolHandlerDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * Arguments go by position and must follow the constructor's order. If any of these types has no
   * definition in the scope, get throws.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterpriseInstallPluginProtocolHandler(
      scope.get<ToolManager>(),
      scope.get<AvailableToolProvider>(),
      scope.get<EnterpriseConfigManager>(),
      scope.get<EnterprisePluginInstallationManager>(),
      scope.get<EnterprisePluginDownloadUrlResolver>(),
      scope.get<EnterpriseIntelliJToolRestarter>()
    )
}
