/*
 * Callback that takes a new custom VM options file path and sends the view model a copy of the
 * captured IntelliJ settings.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState

internal class CustomVmOptionsFileChanged(
  private val model: InstalledToolMetaViewModel,
  private val ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
) : Function1<String, Unit> {

  override fun invoke(it: String) {
    // The copy starts from the settings captured at construction, so only this one field differs
    // from that snapshot.
    model.onIntellijSettingsChanged(ijSettings.copy(customVmOptionsFile = it))
  }
}
