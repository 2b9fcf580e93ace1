package com.jetbrains.app.logger

/**
 * Severity of a log message, most severe first.
 */
enum class Level {
  ERROR,
  WARN,
  INFO,
  DEBUG,
  TRACE,
}
