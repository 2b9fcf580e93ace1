package com.jetbrains.toolbox.macos

/** AppKit's NSApplicationActivationOptions, as the bit values activateWithOptions: takes. */
enum class NSApplicationActivateOptions(val value: Long) {
  /** NSApplicationActivateIgnoringOtherApps (1 << 1). */
  ActivateIgnoringOtherWindows(1L shl 1),
}
