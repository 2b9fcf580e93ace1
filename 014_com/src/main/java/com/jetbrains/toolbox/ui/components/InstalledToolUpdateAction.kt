/*
 * Adapts installedToolUpdateApplication into a no-argument callback that applies the update for
 * the captured tool state through the captured view model.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class InstalledToolUpdateAction(
  private val toolsListViewModel: ToolsListViewModel,
  private val toolState: InstalledToolViewState
) : () -> Unit {
  override fun invoke() {
    installedToolUpdateApplication(toolsListViewModel, toolState)
  }
}
