package com.jetbrains.toolbox

/** The main window's size as usage statistics report it. */
data class MainWindowSizeInfo(val width: Int, val height: Int)

interface MainWindowStateProvider {
  fun getMainWindowSize(): MainWindowSizeInfo
}
