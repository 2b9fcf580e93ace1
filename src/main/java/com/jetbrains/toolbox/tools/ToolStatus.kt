package com.jetbrains.toolbox.tools

/**
 * Whether an installed tool is running, as far as the app can tell.
 */
enum class ToolStatus {
  UNKNOWN,
  RUNNING,
  STOPPED,
  ERROR,
}
