/*
 * Adapts a CustomTitleBar to NativeWindowHeaderBridge. Its sizes are converted to Int, and the
 * theme and pointer calls map onto the title bar's property and hit-test switches.
 */
@file:JvmName("NativeWindowHeaderBridgeKt")

package com.jetbrains.toolbox.desktop.window

import com.jetbrains.WindowDecorations

internal fun WindowDecorations.CustomTitleBar.toHeaderBridge(): NativeWindowHeaderBridge =
  object : NativeWindowHeaderBridge {
    // toInt drops any fractional part, so a height of 28.5 reads as 28.
    override val height: Int
      get() = this@toHeaderBridge.height.toInt()

    override val leftInset: Int
      get() = this@toHeaderBridge.leftInset.toInt()

    override val rightInset: Int
      get() = this@toHeaderBridge.rightInset.toInt()

    override fun setDarkTheme(isDark: Boolean) {
      putProperty("controls.dark", isDark)
    }

    // Setting forceHitTest to false hands pointer events to the native header, while true keeps
    // them local.
    override fun forwardPointerEventsToNative() {
      forceHitTest(false)
    }

    override fun interceptPointerEventsLocally() {
      forceHitTest(true)
    }
  }
