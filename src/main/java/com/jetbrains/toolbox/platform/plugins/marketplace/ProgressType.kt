package com.jetbrains.toolbox.platform.plugins.marketplace

enum class ProgressType {
  INSTALL, // First time installation
  UPDATE   // Updating existing plugin
}
