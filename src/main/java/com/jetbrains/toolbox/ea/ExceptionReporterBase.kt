/*
 * Reads exception records from the shared error queue in a coroutine started at construction and
 * passes them in batches to the subclass's handle. Each record goes into a bounded deque; when it
 * is full, the oldest entry is evicted with a warning. Records already waiting are drained before
 * handle runs. The deque is never cleared here, so entries that handle leaves in it carry over to
 * later batches.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.app.observability.diogen.ExceptionData
import com.jetbrains.toolbox.entry.ErrorCollectingWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.util.ArrayDeque
import java.util.Deque

abstract class ExceptionReporterBase(coroutineScope: CoroutineScope) {
  init {
    // If no queue is found, the collector logs once and stops.
    coroutineScope.launch { handleLoggedErrors() }
  }

  private suspend fun handleLoggedErrors() {
    val channel = ErrorCollectingWriter.findErrorQueue()
    if (channel == null) {
      Logger.error("Cannot find error queue, not sending errors to EA")
      return
    }

    val maxQueueSize = 64
    val unhandled = ArrayDeque<ExceptionData>()

    // Suspends until the first record of a new batch arrives.
    for (firstException in channel) {
      queueForSending(unhandled, maxQueueSize, firstException)
      // Drain everything already waiting so it is handled in one batch
      while (true) {
        val result = channel.tryReceive()
        if (result.isSuccess) {
          queueForSending(unhandled, maxQueueSize, result.getOrThrow())
        } else {
          break
        }
      }

      handle(unhandled)
    }
  }

  protected abstract suspend fun handle(exceptions: Deque<ExceptionData>)

  private fun representativeExceptionType(exceptionData: ExceptionData): String? =
    if (exceptionData.className == LoggedError::class.qualifiedName) {
      exceptionData.cause?.className ?: exceptionData.className
    } else {
      exceptionData.className
    }

  private fun queueForSending(unhandled: ArrayDeque<ExceptionData>, maxQueueSize: Int, data: ExceptionData) {
    // Example: with 64 entries queued, the oldest is removed, so adding the new one leaves 64.
    if (unhandled.size >= maxQueueSize) {
      val dropped = unhandled.removeFirst()
      Logger.warn("Dropping ${representativeExceptionType(dropped)}: ${dropped.message}")
    }
    check(unhandled.size <= maxQueueSize - 1) { "Queue size should be <= " + (maxQueueSize - 1) }
    unhandled.addLast(data)
    check(unhandled.size <= maxQueueSize) { "Queue size should be <= $maxQueueSize" }
  }
}
