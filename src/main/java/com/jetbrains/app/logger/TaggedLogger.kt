package com.jetbrains.app.logger

/**
 * Writes to [base] with the [tags] in brackets before each message.
 */
class TaggedLogger(val base: Logger, val tags: List<String>) : Logger {
  override fun log(message: LogMessage) {
    val prefix = tags.joinToString("") { "[$it]" }
    base.log(message.copy(message = if (message.message != null) "$prefix ${message.message}" else prefix))
  }
}
