package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

/**
 * isClickable ends up true even if showLogFiles throws or the coroutine is cancelled.
 */
internal suspend fun showLogFilesAndEnable(viewModel: InstalledToolMetaViewModel, isClickable: MutableState<Boolean>) {
  try {
    viewModel.showLogFiles()
  } finally {
    // Re-enable the action whether or not opening the logs succeeded.
    isClickable.value = true
  }
}
