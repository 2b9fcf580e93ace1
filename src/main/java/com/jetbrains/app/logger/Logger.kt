package com.jetbrains.app.logger

import org.tinylog.kotlin.Logger as TinyLog

/**
 * Where the daemon and agent code writes its log. The companion is the application's logger: it
 * writes through tinylog.
 */
interface Logger {
  fun log(message: LogMessage)

  companion object : Logger {
    override fun log(message: LogMessage) {
      val text = message.message.orEmpty()
      val cause = message.cause
      when (message.level) {
        Level.ERROR -> if (cause != null) TinyLog.error(cause, text) else TinyLog.error(text)
        Level.WARN -> if (cause != null) TinyLog.warn(cause, text) else TinyLog.warn(text)
        Level.INFO -> if (cause != null) TinyLog.info(cause, text) else TinyLog.info(text)
        Level.DEBUG -> if (cause != null) TinyLog.debug(cause, text) else TinyLog.debug(text)
        Level.TRACE -> if (cause != null) TinyLog.trace(cause, text) else TinyLog.trace(text)
      }
    }
  }
}
