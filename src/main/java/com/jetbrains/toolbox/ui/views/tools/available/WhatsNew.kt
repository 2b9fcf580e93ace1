/*
 * Renders the "What's New" screen for a tool that is available to install, driven by the view
 * model's state flow. The title carries the tool name, and the install footer appears only while
 * the state holds install data. Its callbacks log a usage event before handing install or cancel
 * to the view model. When the state has no what's-new content, the screen navigates back instead
 * of drawing a body.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

@Composable
fun WhatsNew(viewModel: WhatsNewInAvailableToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    // collectAsState recomposes this function on every state change, so the footer and body always
    // follow the latest state.
    val viewState by viewModel.state.collectAsState()
    val whatsNew = viewState.whatsNew

    View(
        viewTitle = ViewTitle(
            trl(
                "What's New in {{appName}}",
                "appName" to viewState.toolName
            )
        ),
        footerVisible = viewState.install != null,
        footerContent = {
            viewState.install?.let {
                // The install callback logs the usage event first, then starts the install; the
                // cancel callback stops the install of that channel.
                ToolInstallFooter(
                    it,
                    { distributionId, uiGenerator ->
                        statisticsManager.logger.logVararg(
                            Fus.Counters.UI.whatsNew
                        ) {
                            // The event records the install action, the generator passed in by the
                            // footer, and the tool and build of the chosen distribution.
                            action = FusEnums.UIAction.INSTALL
                            generator = uiGenerator
                            tool = distributionId.toolId
                            build = distributionId.buildNumber
                        }
                        viewModel.install()
                    }, { channelId, _ -> viewModel.cancelInstallation(channelId) }
                )
            }
        }
    ) {
        // Wrapping navigator.back() in LaunchedEffect(Unit) runs it once while this branch stays
        // composed; called directly during composition it would fire again on each recomposition.
        if (whatsNew == null) {
            // Nothing to show for this tool, leave the view
            LaunchedEffect(Unit) {
                navigator.back()
            }
        } else {
            // The qualified name selects the shared component rather than this same-named screen
            // function.
            com.jetbrains.toolbox.ui.components.WhatsNew(whatsNew)
        }
    }
}
