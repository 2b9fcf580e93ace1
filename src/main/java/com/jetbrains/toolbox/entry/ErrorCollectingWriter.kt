package com.jetbrains.toolbox.entry

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.app.observability.diogen.ExceptionData
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.provider.ProviderRegistry
import org.tinylog.writers.Writer

/**
 * Collects error log entries from allowed classes into a bounded queue.
 *
 * Drops the oldest entry when the queue is full.
 */
class ErrorCollectingWriter(@Suppress("UNUSED_PARAMETER") config: Map<String, String>) : Writer {
  /**
   * With DROP_OLDEST at capacity 64, the 65th unread error evicts the first, and trySend never
   * reports the buffer as full.
   */
  @get:VisibleForTesting
  internal val queue = Channel<ExceptionData>(capacity = 64, BufferOverflow.DROP_OLDEST)

  override fun getRequiredLogEntryValues() = listOf(LogEntryValue.LEVEL, LogEntryValue.MESSAGE, LogEntryValue.EXCEPTION)

  override fun write(logEntry: LogEntry) {
    // Repeats the writer3 error-level filter, so this writer still ignores other levels if its
    // configuration changes.
    if (logEntry.level != org.tinylog.Level.ERROR) return

    //only forward errors from allowed classes
    if (!allowedClasses.contains(logEntry.className)) return

    //if both message and exception are null, there is nothing sensible to log, just omit it
    if (logEntry.message == null && logEntry.exception == null) return

    // An existing LoggedError is passed on as is, not wrapped a second time.
    val loggedError = if (logEntry.exception is LoggedError) {
      logEntry.exception
    }
    else {
      //wrap in a LoggedError
      LoggedError(logEntry.message, logEntry.exception)
    }
    // trySend never blocks the logging thread. After close() the entry is dropped and the result
    // is ignored.
    queue.trySend(ExceptionData(loggedError))
  }

  override fun flush() = Unit

  override fun close() {
    // Closing ends the receiver's iteration once the buffered errors are consumed.
    queue.close()
  }

  companion object {
    /**
     * Class names for which we'll want to forward errors to Diogen.
     */
    private val allowedClasses = setOf(
      "com.jetbrains.app.daemon.client.DaemonClientImpl",
      "com.jetbrains.daemon.client.main.impl.LoggerEventReporter", //toolbox errors
      "com.jetbrains.toolbox.ea.CoroutineExceptionReporter", //backend and coroutines exceptions
      "com.jetbrains.toolbox.ui.window.ComposeWindowsService" //rendering errors
    )

    /**
     * Grabs the single configured writer and returns its queue.
     *
     * @return The queue of errors, or null if no such writer or more than one is configured.
     */
    fun findErrorQueue(): ReceiveChannel<ExceptionData>? {
      return findErrorCollectingWriter()?.queue
    }

    @VisibleForTesting
    internal fun findErrorCollectingWriter(): ErrorCollectingWriter? {
      // Yields null if the provider is not a ToolboxLoggingProvider, or if zero or several
      // collecting writers are configured.
      return (ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider)
        ?.getConfiguredWritersForDefaultTagAndErrorLevel(0, Level.ERROR)
        ?.filterIsInstance<ErrorCollectingWriter>()
        ?.singleOrNull()
    }
  }
}
