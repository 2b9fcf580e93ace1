package com.jetbrains.toolbox

/** Opens the internal test window and test dialog. */
interface TestWindowsProvider {
  suspend fun showTestWindow()

  suspend fun showTestDialog()
}
