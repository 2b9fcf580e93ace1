/*
 * Creates the IntelliJ tool restarter for Koin from the restart notifier, a process runner and a
 * process launcher taken from the scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseIntelliJToolRestarterDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * The notifier comes from the notifier definition, which must be registered where this scope can
   * reach it.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterpriseIntelliJToolRestarter(
      scope.get<EnterpriseIntelliJToolRestartNotifier>(),
      scope.get<ProcessRunner>(),
      scope.get<ProcessLauncher>()
    )
}
