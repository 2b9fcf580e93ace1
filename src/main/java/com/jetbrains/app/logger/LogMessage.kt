package com.jetbrains.app.logger

/**
 * One message given to a [Logger]: either text or cause may be missing.
 */
data class LogMessage(
  val level: Level,
  val message: String?,
  val cause: Throwable?,
)
