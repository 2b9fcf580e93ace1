package com.jetbrains.toolbox.tools

/**
 * The kind of tool a plugin is meant for: JetBrains IDEs, or other tools.
 */
enum class Ecosystem {
  JB_IDE,
  OTHER,
}
