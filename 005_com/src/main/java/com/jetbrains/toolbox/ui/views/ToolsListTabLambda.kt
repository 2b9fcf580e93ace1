/*
 * Supplies the Tools tab content as a composable lambda that passes its loading flag, tools list
 * state and progress status state straight to ToolsListTabContent, with no Island around it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class ToolsListTabLambda(
    private val isLoading: Boolean,
    private val toolsListState: State<ToolsListViewModel>,
    private val progressStatusState: MutableState<String>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C274@12663L21:GatewayEnvironmentView.kt#ikvrdg")
        // changed = 2 gives (2 and 0x3) == 2, so the composer may skip and keep the previous
        // ToolsListTabContent output.
        if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                        1557863503, changed, -1, "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:274)"
                )
            }
            // isLoading is the value captured when this instance was created, so a new loading
            // value reaches ToolsListTabContent only through a new instance.
            ToolsListTabContent(
                    isLoading, toolsListState, progressStatusState, composer, 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
