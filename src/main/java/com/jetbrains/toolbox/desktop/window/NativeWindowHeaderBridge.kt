package com.jetbrains.toolbox.desktop.window

/**
 * Exposes the geometry and pointer handling of the native custom window header.
 */
interface NativeWindowHeaderBridge {
  /**
   * Sizes are whole pixels, so implementations may drop fractional parts.
   */
  val height: Int
  val leftInset: Int
  val rightInset: Int

  fun forwardPointerEventsToNative()
  fun interceptPointerEventsLocally()
  fun setDarkTheme(isDark: Boolean)
}
