package com.jetbrains.toolbox.api.core.diagnostics

import kotlinx.coroutines.flow.StateFlow

/**
 * The host's log, for plugins. A message supplier is called only when its level is written.
 */
interface Logger {
  /**
   * The least detailed level written now; it follows the host's log settings.
   */
  val effectiveLevel: StateFlow<LogLevel>

  fun isEnabled(level: LogLevel): Boolean

  fun error(exception: Throwable, message: () -> String)
  fun error(exception: Throwable, message: String)
  fun error(message: () -> String)
  fun error(message: String)

  fun warn(exception: Throwable, message: () -> String)
  fun warn(exception: Throwable, message: String)
  fun warn(message: () -> String)
  fun warn(message: String)

  fun info(exception: Throwable, message: () -> String)
  fun info(exception: Throwable, message: String)
  fun info(message: () -> String)
  fun info(message: String)

  fun debug(exception: Throwable, message: () -> String)
  fun debug(exception: Throwable, message: String)
  fun debug(message: () -> String)
  fun debug(message: String)

  @Deprecated("Exceptions are logged at debug level or above")
  fun trace(exception: Throwable, message: () -> String)
  @Deprecated("Exceptions are logged at debug level or above")
  fun trace(exception: Throwable, message: String)
  fun trace(message: () -> String)
  fun trace(message: String)
}
