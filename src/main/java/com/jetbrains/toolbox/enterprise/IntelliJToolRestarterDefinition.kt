/*
 * Builds the EnterpriseIntelliJToolRestarter requested by both the plugin protocol handler and
 * tool configurator definitions, from a restart notifier, a ProcessRunner and a ProcessLauncher
 * taken from the Koin scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class IntelliJToolRestarterDefinition : (Scope, ParametersHolder) -> EnterpriseIntelliJToolRestarter {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = EnterpriseIntelliJToolRestarter(
        scope.get<EnterpriseIntelliJToolRestartNotifier>(),
        scope.get<ProcessRunner>(),
        scope.get<ProcessLauncher>()
    )
}
