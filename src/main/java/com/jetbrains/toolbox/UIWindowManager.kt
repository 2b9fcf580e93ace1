package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** Shows and hides the main window, and tells whether it is shown and focused. */
interface UIWindowManager {
  suspend fun showWindow()

  suspend fun hideAndDisposeWindow()

  fun isWindowShown(): StateFlow<Boolean>

  fun isWindowFocused(): StateFlow<Boolean>
}
