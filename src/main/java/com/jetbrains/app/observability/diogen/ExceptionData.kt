package com.jetbrains.app.observability.diogen

import com.jetbrains.app.logger.LoggedError

/**
 * An exception as it is reported: its class, message and stack, and those of its cause.
 */
class ExceptionData private constructor(
  val className: String,
  val message: String,
  private val stackTrace: List<StackTraceElement>,
  val cause: ExceptionData?,
  private val messageIsSanitized: Boolean,
) {
  constructor(t: Throwable) : this(
    t.javaClass.name,
    t.message.orEmpty(),
    t.stackTrace.toList(),
    t.cause?.let(::ExceptionData),
    (t as? LoggedError)?.sanitized == true,
  )

  /**
   * The same without the messages, which may carry user data; a message that was logged as
   * sanitized stays.
   */
  fun sanitize(): ExceptionData =
    ExceptionData(className, if (messageIsSanitized) message else "", stackTrace, cause?.sanitize(), messageIsSanitized)

  /** The stack trace in the JVM's form, causes included. */
  fun stackTraceToString(): String = buildString {
    var current: ExceptionData? = this@ExceptionData
    var first = true
    while (current != null) {
      if (!first) append("Caused by: ")
      append(current.className)
      if (current.message.isNotEmpty()) append(": ").append(current.message)
      append('\n')
      current.stackTrace.forEach { append("\tat ").append(it).append('\n') }
      current = current.cause
      first = false
    }
  }
}
