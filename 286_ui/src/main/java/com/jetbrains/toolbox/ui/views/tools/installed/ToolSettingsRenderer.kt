/*
 * Shows the settings screen for an installed tool described by a Screen.InstalledToolMeta, in a
 * narrow and a wide layout. Each layout builds supplier pairs: one asks toolViewManager for a view
 * model, the other asks an EnvironmentViewManager for a view under a CoroutineScope. These pairs,
 * the snackbar manager and a title go to shared render helpers. The narrow path uses only the
 * installed tool meta pair and draws ToolSettingsView. The wide path adds a tool versions pair and
 * draws ToolSettingsPage with both view models.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModels
import com.jetbrains.toolbox.ui.views.wide.ToolSettingsPage
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The three dependencies are only used inside the suppliers and the helper calls below.
 */
class ToolSettingsRenderer(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.InstalledToolMeta> {
    @Composable
    override fun render(data: Screen.InstalledToolMeta) {
        WithViewModel(data) { viewModel ->
            ToolSettingsView(data, viewModel)
        }
    }

    @Composable
    override fun renderWide(data: Screen.InstalledToolMeta) {
        // The meta view model is looked up by channelId, while the versions lookups below use
        // toolId and toolName. Two screens for one tool on different channels get different meta
        // view models but the same versions lookup.
        val getInstalledToolMetaViewModel = { toolViewManager.installedToolMeta(data.data.channelId) }
        val getInstalledToolsMetaView = { manager: EnvironmentViewManager, scope: CoroutineScope ->
            manager.getInstalledToolsMetaView(data.data, scope)
        }
        val getToolVersionsViewModel = { toolViewManager.getToolVersionsViewModel(data.data.toolId, data.data.toolName) }
        val getAvailableVersionView = { manager: EnvironmentViewManager, scope: CoroutineScope ->
            manager.getAvailableVersionView(data.data.toolId, data.data.toolName, scope)
        }
        // Arguments are positional, so this order (meta pair, versions pair, title) must match
        // renderRemoteEnvironmentModels. The trailing lambda receives both resolved view models.
        renderRemoteEnvironmentModels(
            data,
            environmentViewManagerFactory,
            snackbarManager,
            getInstalledToolMetaViewModel,
            getInstalledToolsMetaView,
            getToolVersionsViewModel,
            getAvailableVersionView,
            ViewTitle(data.data.toolName.notr())
        ) { viewModel: InstalledToolMetaViewModel, toolVersionsViewModel: ToolVersionsViewModel ->
            CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId) {
                // ToolSettingsPage and everything under it read LocalRemoteEnvironmentId as
                // data.devEnvironmentId. The narrow path in render does not set this value here.
                ToolSettingsPage(viewModel, toolVersionsViewModel)
            }
        }
    }

    /**
     * Builds the same meta pair and title as renderWide but no versions pair. It forwards content
     * unchanged, so the caller decides what to draw with the view model.
     */
    @Composable
    private fun WithViewModel(data: Screen.InstalledToolMeta, content: @Composable (viewModel: InstalledToolMetaViewModel) -> Unit) {
        val getInstalledToolMetaViewModel = { toolViewManager.installedToolMeta(data.data.channelId) }
        val getInstalledToolsMetaView = { manager: EnvironmentViewManager, scope: CoroutineScope ->
            manager.getInstalledToolsMetaView(data.data, scope)
        }
        renderRemoteEnvironmentModel(
            data,
            environmentViewManagerFactory,
            snackbarManager,
            getInstalledToolMetaViewModel,
            getInstalledToolsMetaView,
            ViewTitle(data.data.toolName.notr()),
            content
        )
    }
}
