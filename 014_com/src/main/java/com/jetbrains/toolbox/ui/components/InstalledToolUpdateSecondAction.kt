/*
 * Wraps installedToolUpdateApplication as a no-argument callback; it makes the same call as
 * InstalledToolUpdateAction for the captured view model and state.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class InstalledToolUpdateSecondAction(
  private val toolsListViewModel: ToolsListViewModel,
  private val toolState: InstalledToolViewState
) : () -> Unit {
  override fun invoke() {
    installedToolUpdateApplication(toolsListViewModel, toolState)
  }
}
