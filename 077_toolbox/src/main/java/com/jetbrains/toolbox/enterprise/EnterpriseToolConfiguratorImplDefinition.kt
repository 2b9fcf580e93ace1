/*
 * Assembles the enterprise tool configurator for Koin from nine scope lookups: config, VM options,
 * disabled and required plugins, tool options, the restarter, an okio FileSystem, downloads and
 * accounts.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.network.DownloadManager
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseToolConfiguratorImplDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * Positional arguments must track the constructor's parameter order. The lookups run left to
   * right, so the first type with no definition makes its get throw.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterpriseToolConfiguratorImpl(
      scope.get<EnterpriseConfigManager>(),
      scope.get<EnterpriseVmOptionsManager>(),
      scope.get<EnterpriseDisabledPluginsManager>(),
      scope.get<EnterpriseRequiredPluginsManager>(),
      scope.get<EnterpriseToolOptionsProvider>(),
      scope.get<EnterpriseIntelliJToolRestarter>(),
      scope.get<FileSystem>(),
      scope.get<DownloadManager>(),
      scope.get<AccountManager>()
    )
}
