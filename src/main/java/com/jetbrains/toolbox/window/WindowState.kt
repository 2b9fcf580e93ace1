package com.jetbrains.toolbox.window

/** Where a window stands: on screen, hidden (kept, not shown) or closed. */
enum class WindowState {
  Shown,
  Hidden,
  Closed,
}
