/*
 * Koin factory function that resolves the disk usage, OS integration, statistics and coroutine
 * scope dependencies from the given scope and passes them to a new
 * LocalLeftoverIDEDirectoriesViewModel.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LocalLeftoverIDEDirectoriesViewModelFactory :
    Function2<Scope, ParametersHolder, LocalLeftoverIDEDirectoriesViewModel> {
    override fun invoke(
        factory: Scope,
        parameters: ParametersHolder
    ): LocalLeftoverIDEDirectoriesViewModel {
        // Each lookup is by declared type, so the scope needs one binding for each of these types.
        // Koin's get throws if a binding is missing, before the view model is built.
        val diskUsageManager: DiskUsageManager = factory.get()
        val osIntegrationManager: OSIntegrationManager = factory.get()
        val statisticsManager: StatisticsManager = factory.get()
        val coroutineScope: CoroutineScope = factory.get()

        // The arguments are positional and must stay in the constructor's order.
        return LocalLeftoverIDEDirectoriesViewModel(
            diskUsageManager, osIntegrationManager, statisticsManager, coroutineScope
        )
    }
}
