package com.jetbrains.toolbox.ui.views.tools.installed.components

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

/**
 * Opens the VM options file through the model.
 */
internal suspend fun runOpenVmOptions(model: InstalledToolMetaViewModel) {
  // Suspends until the model's openVmOptions returns, so call from a coroutine.
  model.openVmOptions()
}
