package com.jetbrains.app.logger

/**
 * An error as it was logged: the log message with the exception logged along with it, if any.
 * [sanitized] tells that the message holds no user data, so it may be reported as it is.
 */
class LoggedError(
  message: String?,
  cause: Throwable?,
  val sanitized: Boolean = false,
) : Exception(message, cause)
