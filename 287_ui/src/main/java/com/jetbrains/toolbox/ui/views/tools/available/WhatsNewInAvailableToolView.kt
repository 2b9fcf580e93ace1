/*
 * Shows a tool's what's-new content for the environment id carried by the screen, driven by the
 * view model's state flow. If the state or its whatsNew is null, the screen navigates back instead
 * of rendering. Otherwise it fills the view's section with WhatsNew and, when the state has a
 * footer, an install footer whose actions call the view model's install and cancelInstallation.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

@Composable
fun WhatsNewInAvailableToolView(
    screen: Screen.WhatsNewInAvailableTool,
    viewModel: WhatsNewInAvailableToolViewModel,
) {
    val model = viewModel.state.collectAsState().value
    // Without a state or what's-new content there is nothing to render, so the screen pops itself
    // before building any layout.
    if (model?.whatsNew == null) {
        NavigateBackEffect()
        return
    }

    // Composables below this point read the screen's environment id through this local rather than
    // a parameter.
    CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
        View(screen) {
            val navigator = LocalNavigator.current

            // State is collected again inside View, so a later change to null still sends the user
            // back; LaunchedEffect(Unit) starts the back call once while this branch stays
            // composed.
            val model = viewModel.state.collectAsState().value
            if (model == null) {
                LaunchedEffect(Unit) {
                    navigator.back()
                }
                return@View
            }

            val whatsNew = model.whatsNew
            val footer = model.footer

            val statisticsManager = LocalStatisticsManager.current

            if (whatsNew == null) {
                LaunchedEffect(Unit) {
                    navigator.back()
                }
                return@View
            }

            // A footer slot is passed only when the state has a footer model; a null footer leaves
            // the slot null.
            section.fill(
                footer = footer?.let {
                    {
                        ToolInstallFooter(
                            model = it,
                            onInstall = { distributionId, uiGenerator ->
                                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                    action = FusEnums.UIAction.INSTALL
                                    generator = uiGenerator
                                    tool = distributionId.toolId
                                    build = distributionId.buildNumber
                                }

                                viewModel.install()
                            },
                            onCancel = { download, _ ->
                                viewModel.cancelInstallation(download)
                            }
                        )
                    }
                }
            ) {
                WhatsNew(whatsNew)
            }
        }
    }
}
