package com.jetbrains.toolbox.ui.window

/**
 * The kind of a window the window manager shows: a frame window or a dialog.
 */
enum class WindowType {
  WINDOW,
  DIALOG,
}
