/*
 * Builds the composable body for a gateway provider screen. The provider view model is fetched
 * once in the suspend part, before any composition. The returned lambda passes it to
 * GatewayProviderView, together with factories for remote project lists and environment tool
 * lists.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayProviderView
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the content for the GatewayProvider screen.
 */
internal suspend fun gatewayProviderContent(
    ui: ToolboxUi,
    currentScreen: Screen,
    computationScope: CoroutineScope
): @Composable (() -> Unit) {
    // The cast throws ClassCastException for any other Screen, so callers must route only
    // GatewayProvider screens here.
    val screen = currentScreen as Screen.GatewayProvider
    val viewModel = ui.providerViewManager.providerView(
        screen.providerId,
        ui.coroutineScope,
        screen.refresh,
        screen.initialExpanded,
        computationScope
    )

    return {
        // remember keyed on ui keeps the same factory lambdas across recompositions until ui
        // changes.
        val remoteProjectFactory: (DevEnvironmentId) -> ProjectListViewModel = remember(ui) {
            { devEnvironmentId -> ui.projectViewManager.remoteProjectList(devEnvironmentId) }
        }

        val environmentViewFactory = remember(ui) {
            { devEnvironmentId: DevEnvironmentId -> ui.environmentViewManagerFactory.create(devEnvironmentId)?.toolsListViewModel }
        }

        GatewayProviderView(
            viewModel,
            remoteProjectFactory,
            environmentViewFactory,
            ui.toolboxAppViewManager.selfUpdateViewModel(),
            ui.providerViewManager.providerSelector(computationScope),
            ui.applicationsRefresher
        )
    }
}
