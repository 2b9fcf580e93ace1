@file:JvmName("UiThreadWatchdogKt")

package com.jetbrains.toolbox.ui.freezedetect

import kotlin.time.Duration.Companion.seconds

// How often the watchdog checks the UI thread.
internal val TICK = 1.seconds

internal val STALL_TIMEOUT = TICK * 10

// Whether the UI thread is stuck creating Skia's default font manager.
fun isFontconfigStall(stack: Array<StackTraceElement>): Boolean {
  // Only the innermost frame counts. An empty stack is not a stall.
  val top = stack.firstOrNull() ?: return false
  return when (top.className) {
    "org.jetbrains.skia.FontMgrKt" -> top.methodName == "_nDefault"
    "org.jetbrains.skia.FontMgrWithFallbackKt" -> top.methodName == "_nDefaultWithFallbackFontProvider"
    else -> false
  }
}
