/*
 * Callback that takes the edited heap size text and sends the view model a settings copy with xmx
 * replaced.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState

internal class XmxValueChanged(
  private val model: InstalledToolMetaViewModel,
  private val ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
) : Function1<String, Unit> {

  override fun invoke(it: String) {
    // The raw string is passed on as it is, and no number check happens here.
    model.onIntellijSettingsChanged(ijSettings.copy(xmx = it))
  }
}
