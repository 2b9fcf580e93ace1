/*
 * Gathers five dependencies from the Koin scope to build a StatisticsManagerImpl: OS integration,
 * settings, disk usage, analytics and a coroutine scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class StatisticsManagerDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val osIntegrationManager = scope.get<OSIntegrationManager>()
        val settingsManager = scope.get<SettingsManager>()
        val diskUsageManager = scope.get<DiskUsageManager>()
        // JetBrainsAnalytics is resolved from this package without an import, so its binding must
        // exist in the same container.
        val jetBrainsAnalytics = scope.get<JetBrainsAnalytics>()
        val coroutineScope = scope.get<CoroutineScope>()

        // Argument order mirrors the resolution order above; changing one means changing both.
        return StatisticsManagerImpl(osIntegrationManager, settingsManager, diskUsageManager, jetBrainsAnalytics, coroutineScope)
    }
}
