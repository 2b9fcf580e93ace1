package com.jetbrains.toolbox.api.core.diagnostics

/**
 * Declaration order runs from the most to the least detailed; a logger set to a level writes that
 * level and every later one.
 */
enum class LogLevel {
  TRACE,
  DEBUG,
  INFO,
  WARN,
  ERROR,
  OFF,
}
