/*
 * Creates the enterprise IntelliJ auth manager for Koin, looking up its five dependencies in the
 * passed scope by type and handing them to the constructor.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseIntelliJAuthManagerImplDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * Each call builds a new instance. Whether Koin reuses it depends on how this definition is
   * registered.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterpriseIntelliJAuthManagerImpl(
      scope.get<ToolManager>(),
      scope.get<AccountManager>(),
      scope.get<EnterpriseConfigManager>(),
      scope.get<DownloadManager>(),
      scope.get<IntelliJLocalAddressInfoProvider>()
    )
}
