/*
 * renders the install footer and wires its install and cancel buttons so each writes an
 * availableTools record through a log-action object, then calls the view model.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState

@Composable
fun OverviewOptionalContent(
    installFooter: ToolInstallFooterViewState,
    statisticsManager: StatisticsManager,
    state: State<AvailableToolMetaViewState>,
    toolMeta: AvailableToolMetaViewModel
) {
    // both callbacks are rebuilt only when one of their three inputs changes; the state holder is
    // passed whole so the record reads the state at click time.
    ToolInstallFooter(
        state = installFooter,
        onInstall = remember(statisticsManager, state, toolMeta) {
            { isUnmanaged, uiGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, InstallLogAction(uiGenerator, state))
                // the record is already written when installing starts.
                toolMeta.install(isUnmanaged)
            }
        },
        onCancel = remember(statisticsManager, state, toolMeta) {
            { _, uiGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools, CancelLogAction(uiGenerator, state))
                // the first callback argument is ignored, since cancel takes none.
                toolMeta.cancel()
            }
        }
    )
}
