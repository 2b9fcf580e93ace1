/*
 * Renders the screen for a tool that is available but not installed, in a narrow layout and a wide
 * layout. Both layouts go through WithViewModel, which builds two view-model factories. The first
 * factory asks toolViewManager for the tool's metadata. The second asks a given
 * EnvironmentViewManager, within a coroutine scope. WithViewModel then hands both factories, the
 * tool-name title and the layout's content to renderRemoteEnvironmentModel.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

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
import com.jetbrains.toolbox.ui.views.wide.AboutAvailableToolPage
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

import kotlinx.coroutines.CoroutineScope

class AboutAvailableToolRenderer(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.NewAvailableTool> {

    @Composable
    private fun WithViewModel(
        data : Screen.NewAvailableTool,
        content: @Composable (AvailableToolMetaViewModel) -> Unit
    ) {
        // Keyed on both the renderer and the screen, so the same lambda instance survives
        // recomposition until either one changes.
        val getNewAvail = remember(this, data) {
            {
                toolViewManager.availableToolMeta(data.toolId, data.toolName)
            }
        }

        // Keyed only on data, because this lambda reads no renderer fields; the manager and scope
        // arrive as parameters.
        val getNewAvailEnv = remember(data) {
            { env: EnvironmentViewManager, scope: CoroutineScope ->
                env.getAvailableToolMetaView(data.toolId, data.toolName, scope)
            }
        }

        // The cast needs every NewAvailableTool screen to also be a
        // Screen.RemoteEnvironmentScreen.
        renderRemoteEnvironmentModel(
            data as Screen.RemoteEnvironmentScreen,
            environmentViewManagerFactory,
            snackbarManager,
            getNewAvail,
            getNewAvailEnv,
            ViewTitle(data.toolName.notr()),
            content=content
        )
    }

    @Composable
    override fun render(data : Screen.NewAvailableTool) = WithViewModel(data, {
        AboutAvailableToolView(data, it)
    })

    @Composable
    override fun renderWide(data : Screen.NewAvailableTool) = WithViewModel(data, {
        // Only the wide layout sets LocalRemoteEnvironmentId; the narrow layout passes data to
        // AboutAvailableToolView directly instead.
        CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId){
            AboutAvailableToolPage(it)
        }
    })

}
