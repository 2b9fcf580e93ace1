/*
 * fills a usage-statistics tool action with CANCEL, the caller's generator, the tool id and the
 * best distribution's build number.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.State
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState

internal class CancelLogAction(
    private val uiGenerator: FusEnums.UIGenerator,
    private val state: State<AvailableToolMetaViewState>
) : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(toolAction: FusFieldDescriptions.UIToolAction) {
        toolAction.action = FusEnums.UIAction.CANCEL
        toolAction.generator = uiGenerator
        // state.value is read on each call, not at construction, so the record matches the state
        // at the moment it is logged.
        toolAction.tool = state.value.toolOverview.toolId
        toolAction.build = state.value.toolOverview.bestDistribution.buildNumber
    }
}
