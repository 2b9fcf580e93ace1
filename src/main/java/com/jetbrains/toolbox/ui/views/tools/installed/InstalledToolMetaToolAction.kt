/*
 * Fills in a statistics tool-action event: it is used as a function passed to the logger, and it
 * marks the event as a skip by the given generator for the view state's tool and build.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState

internal class InstalledToolMetaToolAction(
    private val uiGenerator: UIGenerator,
    private val viewState: InstalledToolMetaViewState
) : (UIToolAction) -> Unit {
    override fun invoke(action: UIToolAction) = with(action) {
        // The action is always SKIP here, whatever generator is passed.
        this.action = UIAction.SKIP
        this.generator = uiGenerator
        this.tool = viewState.toolId
        this.build = viewState.build
    }
}
