package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManager.ModelState
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.KitchenSink
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Composable helpers that create the state flows and views shown for the main screen's navigation entries.
class ToolboxUi(
    private val myContext: RuntimeModuleContext,
    private val trayIconManager: TrayIconManager,
    private val toolViewManager: ToolViewManager,
    private val environmentViewManager: EnvironmentViewManager,
    private val applicationInfo: ApplicationInfo,
    private val saveString: suspend (String, String) -> Unit,
) {
    /**
     * Reading either lateinit flow before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentScreen: MutableStateFlow<Screen>
    private lateinit var currentNavBarState: MutableStateFlow<NavigationBarState>

    private var isMainWindow: Boolean = true
    /**
     * Without its own restart scope, this function re-runs only when its caller recomposes.
     */
    @NonRestartableComposable
    @Composable
    private fun availableToolMetaView(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        manager: EnvironmentViewManager,
    ): StateFlow<ModelState<AvailableToolMetaViewModel>> = remember {
        // Callers must pass Screen.NewAvailableTool, or the cast throws ClassCastException. The
        // keyless remember builds the flow on first composition and keeps it, even if a later call
        // passes another screen or scope.
        val screen = argswrapper as Screen.NewAvailableTool
        manager.getAvailableToolMetaView(screen.toolId, screen.toolName, context)
    }
    @NonRestartableComposable
    @Composable
    private fun availableToolMeta(
        argswrapper: Screen,
    ): StateFlow<ModelState<AvailableToolMetaViewModel>> {
        val screen = argswrapper as Screen.NewAvailableTool
        // Keyed on tool id and name, so another tool gets fresh state while recomposition with the
        // same tool reuses it.
        return remember(screen.toolId, screen.toolName) {
            // The model is fetched synchronously, so the flow starts as Success with no loading
            // state.
            val state = SingleStateFlow<ModelState<AvailableToolMetaViewModel>>(
                ModelState.Success(
                    toolViewManager.availableToolMeta(
                        screen.toolId,
                        screen.toolName,
                    )
                )
            )
            state
        }
    }
    @NonRestartableComposable
    @Composable
    private fun availableVersionView(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager,
    ): StateFlow<ModelState<EnvironmentViewModelBase>> = remember {
        // Requires Screen.NewToolVersions. The keyless remember keeps the first flow for this call
        // site.
        val screen = argswrapper as Screen.NewToolVersions
        environmentViewManager.getAvailableVersionView(
            screen.toolId,
            screen.toolName,
            context,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun toolVersionsModel(
        argswrapper: Screen,
    ): StateFlow<ModelState<EnvironmentViewModelBase>> {
        val screen = argswrapper as Screen.NewToolVersions
        // Keyed on tool id and name, so switching tools rebuilds the versions model.
        return remember(screen.toolId, screen.toolName) {
            val state = SingleStateFlow<ModelState<EnvironmentViewModelBase>>(
                ModelState.Success(
                    toolViewManager.getToolVersionsViewModel(
                        screen.toolId,
                        screen.toolName,
                    )
                )
            )
            state
        }
    }
    @Composable
    private fun kitchenSinkContent() {
        KitchenSink(
            toolViewManager.kitchenSink(),
            trayIconManager,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInInstalledToolFlow(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager,
    ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>> = remember {
        // Requires Screen.WhatsNewInInstalledTool. The keyless remember keeps the first channel's
        // flow for this call site.
        val screen = argswrapper as Screen.WhatsNewInInstalledTool
        environmentViewManager.getWhatsNewInInstalledToolViewModel(
            screen.channelId,
            screen.displayForUpdate,
            context,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInInstalledToolState(
        argswrapper: Screen,
    ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>> = remember {
        // Keyless remember, so a later screen with another channelId still gets the first model.
        val screen = argswrapper as Screen.WhatsNewInInstalledTool
        val state = SingleStateFlow<ModelState<WhatsNewInInstalledToolViewModel>>(
            ModelState.Success(
                toolViewManager.getWhatsNewInInstalledToolViewModel(
                    screen.channelId,
                    screen.displayForUpdate,
                )
            )
        )
        state
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInAvailableToolFlow(
        argswrapper: Screen,
        context: CoroutineScope,
        id: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager,
    ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>> = remember {
        // Requires Screen.WhatsNewInAvailableTool. The keyless remember keeps the first flow for
        // this call site.
        val screen = argswrapper as Screen.WhatsNewInAvailableTool
        environmentViewManager.getWhatsNewInAvailableToolViewModel(
            screen.distributionId,
            screen.toolName,
            context,
        )
    }
    @NonRestartableComposable
    @Composable
    private fun whatsNewInAvailableToolState(
        argswrapper: Screen,
    ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>> = remember {
        // Only distributionId is passed on; toolName is not used for the lookup.
        val screen = argswrapper as Screen.WhatsNewInAvailableTool
        val state = SingleStateFlow<ModelState<WhatsNewInAvailableToolViewModel>>(
            ModelState.Success(
                toolViewManager.getWhatsNewInAvailableToolViewModel(
                    screen.distributionId,
                )
            )
        )
        state
    }
}
