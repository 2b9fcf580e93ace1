package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.WindowManager
import kotlinx.coroutines.flow.filter

/** Each time the window gains focus, picks up the region changed outside the app (011's settings model did this inline). */
internal class AppearanceWindowWatcher(
  private val windowManager: WindowManager,
  private val viewModel: LocalAppearanceSettingsViewModel,
) {
  suspend fun watchWindow() {
    windowManager.isWindowFocused.filter { it }.collect { viewModel.refreshRegion() }
  }
}
