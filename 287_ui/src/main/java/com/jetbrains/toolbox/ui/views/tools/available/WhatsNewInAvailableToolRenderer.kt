/*
 * Renders the what's-new screen for an available tool in a narrow and a wide layout, with both
 * sharing one view-model lookup. Each entry point goes through WithViewModel, which builds a local
 * lookup through ToolViewManager and a factory bound to an EnvironmentViewManager. It then hands
 * both to renderRemoteEnvironmentModel, which passes the resulting view model to the layout
 * lambda. Only the wide path also exposes the screen's devEnvironmentId through
 * LocalRemoteEnvironmentId.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.views.wide.WhatsNewInAvailableToolPage
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope

class WhatsNewInAvailableToolRenderer(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager,
) : UiRenderer<Screen.WhatsNewInAvailableTool> {

    @Composable
    override fun render(data: Screen.WhatsNewInAvailableTool) {
        WithViewModel(data) { vm ->
            WhatsNewInAvailableToolView(data, vm)
        }
    }

    @Composable
    override fun renderWide(data: Screen.WhatsNewInAvailableTool) {
        WithViewModel(data) { vm ->
            CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId) {
                WhatsNewInAvailableToolPage(data, vm)
            }
        }
    }

    // Supplies the view model either from the local tool manager or from the remote environment's manager.
    @Composable
    private fun WithViewModel(data: Screen.WhatsNewInAvailableTool, content: @Composable (WhatsNewInAvailableToolViewModel) -> Unit) {
        // The remembered value is a lambda, not the view model, so the manager lookup and the cast
        // run only when the lambda is invoked; keying on both the renderer and data gives a fresh
        // lambda when either changes.
        val localVm = remember(this, data) { { toolViewManager.getWhatsNewInAvailableToolViewModel(data.distributionId) as WhatsNewInAvailableToolViewModel } }
        val remoteVmFactory =
            remember(data) {
                // This is a local extension on EnvironmentViewManager that takes a caller-supplied
                // CoroutineScope, keyed only on data.
                fun EnvironmentViewManager.(coroutineScope: CoroutineScope) =
                    getWhatsNewInAvailableToolViewModel(
                        data.distributionId,
                        data.toolName,
                        coroutineScope
                    )
            }
        renderRemoteEnvironmentModel(
            data,
            environmentViewManagerFactory,
            snackbarManager,
            localVm,
            remoteVmFactory,
            data.title,
            content
        )
    }
}
