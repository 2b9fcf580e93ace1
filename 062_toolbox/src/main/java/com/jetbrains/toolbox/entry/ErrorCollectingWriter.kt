/*
 * Turns error-level log entries into ExceptionData and buffers them in a channel that other code
 * drains through findErrorQueue. The channel holds at most 64 items and drops the oldest when
 * full, so write never blocks logging.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.app.observability.diogen.ExceptionData
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.provider.ProviderRegistry
import org.tinylog.writers.Writer

class ErrorCollectingWriter(@Suppress("unused") config: MutableMap<String, String>) : Writer {
  private val queue = Channel<ExceptionData>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  override fun getRequiredLogEntryValues(): Collection<LogEntryValue> {
    return listOf(LogEntryValue.LEVEL, LogEntryValue.MESSAGE, LogEntryValue.EXCEPTION)
  }

  override fun write(logEntry: LogEntry) {
    if (logEntry.level != Level.ERROR) return
    val message = logEntry.message
    val exception = logEntry.exception
    // An entry with neither message nor exception has nothing to report.
    if (message == null && exception == null) return
    // An exception that already is a LoggedError is passed on unchanged; anything else is wrapped
    // with the message.
    val loggedError = exception as? LoggedError ?: LoggedError(message, exception)
    queue.trySend(ExceptionData(loggedError))
  }

  override fun flush() {
  }

  override fun close() {
    queue.close()
  }

  companion object {
    /**
     * Returns null unless the active provider is a ToolboxLoggingProvider that yields exactly one
     * ErrorCollectingWriter.
     */
    fun findErrorQueue(): ReceiveChannel<ExceptionData>? {
      val toolboxLoggingProvider = ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider
      return toolboxLoggingProvider?.getConfiguredWritersForDefaultTagAndErrorLevel(0, Level.ERROR)?.filterIsInstance<ErrorCollectingWriter>()?.singleOrNull()?.queue
    }
  }
}
