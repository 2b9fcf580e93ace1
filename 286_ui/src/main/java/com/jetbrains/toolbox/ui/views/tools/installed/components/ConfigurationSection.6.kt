/*
 * Pushes edited custom VM options text to the view model inside a copied IntelliJ settings value.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState.IntelliJSettings

private fun customVmOptionsChanged(
  model: InstalledToolMetaViewModel,
  ijSettings: IntelliJSettings,
  it: String,
) {
  // The copy keeps every other ijSettings field unchanged and replaces only customVmOptions.
  model.onIntellijSettingsChanged(ijSettings.copy(customVmOptions = it))
}
