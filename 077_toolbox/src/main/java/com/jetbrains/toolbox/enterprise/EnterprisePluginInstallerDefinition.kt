/*
 * Supplies Koin with an enterprise plugin installer built from an IntelliJ plugin installer and
 * the enterprise notification manager, both taken from the scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller as IntellijPluginInstaller
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterprisePluginInstallerDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * The alias only renames the import, so Koin still resolves the real ToolPluginInstaller type.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterprisePluginInstaller(
      scope.get<IntellijPluginInstaller>(),
      scope.get<EnterpriseNotificationManager>()
    )
}
