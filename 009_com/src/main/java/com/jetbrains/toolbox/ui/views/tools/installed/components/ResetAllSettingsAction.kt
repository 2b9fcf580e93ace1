/*
 * Callback with no arguments that asks the view model to reset all settings when it is invoked.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

internal class ResetAllSettingsAction(
  private val model: InstalledToolMetaViewModel,
) : Function0<Unit> {

  override fun invoke() {
    model.resetAllSettings()
  }
}
