/*
 * A (Boolean) -> Unit adapter that hands each new value unchanged to onRunInSplitModeValueChanged
 * on the model.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

class RunInSplitModeValueChangedAction(private val model: InstalledToolMetaViewModel) : (Boolean) -> Unit {
  override operator fun invoke(value: Boolean) = model.onRunInSplitModeValueChanged(value)
}
