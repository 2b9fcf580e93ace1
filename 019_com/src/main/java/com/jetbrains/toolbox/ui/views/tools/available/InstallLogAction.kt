/*
 * fills a usage-statistics tool action with INSTALL, the caller's generator, the tool id and the
 * best distribution's build number.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.State
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState

internal class InstallLogAction(
    private val uiGenerator: FusEnums.UIGenerator,
    private val state: State<AvailableToolMetaViewState>
) : (FusFieldDescriptions.UIToolAction) -> Unit {
    override fun invoke(toolAction: FusFieldDescriptions.UIToolAction) {
        toolAction.action = FusEnums.UIAction.INSTALL
        toolAction.generator = uiGenerator
        // the state is read at invocation, so an instance held by a remembered callback still logs
        // the current tool and build.
        toolAction.tool = state.value.toolOverview.toolId
        toolAction.build = state.value.toolOverview.bestDistribution.buildNumber
    }
}
