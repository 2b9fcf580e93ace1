/*
 * Adapts the model's resetAllSettings into a () -> Unit value; each invoke forwards exactly once.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

class ResetAllSettingsAction(private val model: InstalledToolMetaViewModel) : () -> Unit {
  override operator fun invoke() = model.resetAllSettings()
}
