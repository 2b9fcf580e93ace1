/*
 * Declares the factory contract for Toolbox's own screens: self-update, settings, leftover IDE
 * directories and the version-update dialog.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import kotlinx.coroutines.CoroutineScope

interface ToolboxAppViewManager {
  fun selfUpdateViewModel(): SelfUpdateViewModel
  /**
   * Unlike the other factories, the caller supplies the coroutine scope for the settings view
   * model.
   */
  fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel
  fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel
  fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel
}
