/*
 * A (TerminalLaunchTarget) -> Unit adapter that passes the chosen target unchanged to the model's
 * onTerminalTargetChange; the model is fixed at construction.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

class TerminalTargetChangeAction(private val model: InstalledToolMetaViewModel) : (TerminalLaunchTarget) -> Unit {
  override operator fun invoke(target: TerminalLaunchTarget) = model.onTerminalTargetChange(target)
}
