/*
 * Shows the release notes of an installed tool in an island view titled with the tool's name, with
 * a footer for updating it. The state comes from the view model's state flow, so each new state
 * redraws the title, footer and body. Each footer action first logs a usage event with the action,
 * the UI generator, the tool id and the build, then calls the matching view model method. When the
 * state holds no notes, the screen goes back once.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.optionalContent
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun WhatsNew(viewModel: WhatsNewInInstalledToolViewModel) {
    // The statistics manager and navigator are read from composition locals here, so the footer
    // and content lambdas below can use them.
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    // collectAsState subscribes to the view model's state flow, and a new value triggers
    // recomposition.
    val viewState by viewModel.state.collectAsState()

    // Copying the notes into a local val lets the null check below smart-cast them for the
    // component call.
    val whatsNew = viewState.whatsNew
    IslandView(
        viewTitle = ViewTitle(trl(
            "What's New in {{appName}}",
            "appName" to viewState.toolName,
        )),
        footerVisible = viewState.displayFooter,
        footerContent = optionalContent(viewState.footer) { state ->
                ToolUpdateFooter(
                    viewState = state,
                    onSkip = { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            // Only skipping also pops this view; update and cancel leave the
                            // screen open.
                            action = FusEnums.UIAction.SKIP
                            generator = uiGenerator
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.skipUpdate()
                        navigator.back()
                    },
                    onUpdate = { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.UPDATE
                            generator = uiGenerator
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.update()
                    },
                    onCancel = { uiGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CANCEL
                            generator = uiGenerator
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.cancelUpdate()
                    }
                )
            },
        content = {
            if (whatsNew == null) {
                // Nothing to show, so leave this view
                LaunchedEffect(Unit) {
                    // Keyed on Unit, so navigation runs once while this branch stays composed
                    // rather than on every recomposition.
                    navigator.back()
                }
            } else {
                ScrollableColumn(contentPadding = PaddingValues(2.5.unit)) {
                    // Fully qualified because this composable has the same name, WhatsNew, as the
                    // shared component.
                    com.jetbrains.toolbox.ui.components.WhatsNew(whatsNew = whatsNew)
                }
            }
        }
    )
}
