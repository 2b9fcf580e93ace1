/*
 * Renders the What's New screen for an installed tool from the view model's state flow: a title
 * with the tool name, the release notes, and an optional update footer. Each footer action first
 * logs a usage-statistics event carrying the action, its source, the tool id and the build, then
 * calls the matching view model method. When the state has no release notes, the screen navigates
 * back instead of showing content.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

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
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

@Composable
fun WhatsNew(viewModel: WhatsNewInInstalledToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    // Because of the `by` delegate, the footer lambdas read the latest state when clicked, not the
    // state from when they were created.
    val viewState by viewModel.state.collectAsState()
    val gitLogSet = viewState.whatsNew
    View(title = ViewTitle(trl("What's New in {{appName}}", "appName" to viewState.toolName)),
        footer = {
            viewState.footer?.let {
                // The footer is built only when the state holds a footer model; displayFooter
                // separately controls whether it is shown.
                ToolUpdateFooter(
                    tabViewModel = it,
                    skip = { source ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            // Skip is the only action that also leaves the screen; update and
                            // cancel keep the user here.
                            action = FusEnums.UIAction.SKIP
                            generator = source
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.skipUpdate()
                        navigator.back()
                    },
                    update = { source ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.UPDATE
                            generator = source
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.update()
                    },
                    cancel = { source ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CANCEL
                            generator = source
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.cancelUpdate()
                    },
                )
            }
        },
        displayFooter = viewState.displayFooter,
    ) {
        if (gitLogSet != null) {
            // The package is written out so this calls the release notes component rather than
            // this same-named screen.
            com.jetbrains.toolbox.ui.components.WhatsNew(gitLogSet)
        } else {
            // Keyed on Unit, so back() runs once on entering this branch, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                navigator.back()
            }
        }
    }
}
