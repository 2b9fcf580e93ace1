/*
 * Shows an installed tool's "What's New" screen from the view model's state flow, inside an island
 * view titled with the tool name. When the state holds a footer, its skip, update and cancel
 * actions each log a usage-statistics event with the tool id and build, then call the matching
 * view-model method. Only skipping also leaves the screen. If the state has no what's-new content,
 * the view navigates back instead of showing a column.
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
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun WhatsNew(viewModel: WhatsNewInInstalledToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    // collectAsState recomposes this view on every new state the view model emits, so the title,
    // footer and content always follow the latest state.
    val viewState by viewModel.state.collectAsState()
    // Copied into a local so the null check below and the WhatsNew call read one value, which lets
    // Kotlin smart-cast it to non-null.
    val whatsNew = viewState.whatsNew

    // The footer lambda is null when the state carries no footer, so no update controls are built
    // for it.
    IslandView(
        title = ViewTitle(trl("What's New in {{appName}}", "appName" to viewState.toolName)),
        displayFooter = viewState.displayFooter,
        footer = viewState.footer?.let {
            {
                // Each action logs before calling the view model, so the event records the build
                // shown before that call.
                ToolUpdateFooter(
                    viewState = it,
                    skipUpdate = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.SKIP
                            generator = it
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.skipUpdate()
                        navigator.back()
                    },
                    update = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.UPDATE
                            generator = it
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.update()
                    },
                    cancelUpdate = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.CANCEL
                            generator = it
                            tool = viewState.toolId
                            build = viewState.build
                        }
                        viewModel.cancelUpdate()
                    }
                )
            }
        }
    ) {
        // Nothing to show for this tool, so leave the view
        if (whatsNew == null) LaunchedEffect(Unit) { navigator.back() }
        else ScrollableColumn(
            padding = PaddingValues(2.5.unit)
        ) {
            WhatsNew(whatsNew)
        }
    }
}
