package com.jetbrains.toolbox.macos

/** A macOS quality-of-service class of a thread, with its `qos_class_t` value. */
internal enum class QosClass(val priority: Int) {
  /** Work the user is interacting with (QOS_CLASS_USER_INTERACTIVE). */
  UserInteractive(0x21),
}
