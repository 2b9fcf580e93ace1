/*
 * Supplies Koin with a factory that assembles an EnterpriseInstallPluginProtocolHandler from six
 * collaborators, each looked up by type in the calling scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class InstallPluginProtocolHandlerDefinition : (Scope, ParametersHolder) -> EnterpriseInstallPluginProtocolHandler {
    /**
     * Arguments are passed by position, so their order must match the handler's constructor; each
     * type needs a binding in the scope, or Koin's get throws before the handler exists.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = EnterpriseInstallPluginProtocolHandler(
        scope.get<ToolManager>(),
        scope.get<AvailableToolProvider>(),
        scope.get<EnterpriseConfigManager>(),
        scope.get<EnterprisePluginInstallationManager>(),
        scope.get<EnterprisePluginDownloadUrlResolver>(),
        scope.get<EnterpriseIntelliJToolRestarter>()
    )
}
