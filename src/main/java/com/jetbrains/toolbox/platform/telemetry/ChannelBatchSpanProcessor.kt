/*
 * Collects ended spans in a bounded channel and exports them in batches from one coroutine
 * launched on the given scope. That coroutine's loop adds received spans to a shared list and
 * hands it to sendBatch when it reaches maxBatchSize, when batchTimeout passes with nothing
 * received, or when forceFlush queues a result code. shutdown closes the span channel and cancels
 * the flush channel, which ends the loop. A final drain then exports what is left, capped at ten
 * seconds.
 */
package com.jetbrains.toolbox.platform.telemetry

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag

import io.opentelemetry.context.Context
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.ReadWriteSpan
import io.opentelemetry.sdk.trace.ReadableSpan
import io.opentelemetry.sdk.trace.SpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class ChannelBatchSpanProcessor(
  scope: CoroutineScope,
  private val exporter: SpanExporter,
  private val batchTimeout: Duration = 30.toDuration(DurationUnit.SECONDS),
  internal val maxBatchSize: Int = 256,
  private val channelCapacity: Int = 1024,
) : SpanProcessor {

  /**
   * onEnd only offers to this buffer and never waits; each element reported undelivered increments
   * droppedSpans, which sendBatch later logs and resets.
   */
  internal val channel = Channel<ReadableSpan>(
    capacity = channelCapacity,
    onUndeliveredElement = { droppedSpans.incrementAndGet() },
  )

  /**
   * Unlimited, so forceFlush can always enqueue while the channel is open; result codes still
   * queued when it is cancelled are failed.
   */
  private val forceFlushChannel = Channel<CompletableResultCode>(
    capacity = Channel.UNLIMITED,
    onUndeliveredElement = { resultCode -> resultCode.fail() },
  )

  private val droppedSpans = AtomicInteger()

  /**
   * Declared after both channels and droppedSpans because property initializers run in order, and
   * the coroutine may use them as soon as it is launched.
   */
  private val processorJob = scope.launch(CoroutineName("ChannelBatchSpanProcessor")) {
    val currentBatch = mutableListOf<ReadableSpan>()

    try {
      while (processorIteration(currentBatch)) {
      }
    } finally {
      // NonCancellable lets the drain suspend even when the scope was cancelled; the timeout keeps
      // it from blocking forever on a slow exporter.
      withContext(NonCancellable) {
        withTimeoutOrNull(10.toDuration(DurationUnit.SECONDS)) {
          // Closing first makes the for loop end once the buffered spans are consumed instead of
          // waiting for new ones.
          channel.close()
          for (item in channel) {
            currentBatch.add(item)
            if (currentBatch.size >= maxBatchSize) {
              sendBatch(currentBatch)
            }
          }

          // One final send to ensure we've processed all items in the channel
          sendBatch(currentBatch)
        }
      }
    }
  }

  override fun onStart(context: Context, span: ReadWriteSpan) {
    // Nop
  }

  override fun isStartRequired(): Boolean = false

  override fun isEndRequired(): Boolean = true

  override fun onEnd(span: ReadableSpan) {
    // When the buffer is full the span is not queued.
    channel.trySend(span)
  }

  private suspend fun processorIteration(currentBatch: MutableList<ReadableSpan>): Boolean {
    // select prefers the first ready clause, so spans already queued are taken before a pending
    // flush. The timeout restarts on every iteration. With the 30 s default and one span every 20
    // s, it never fires, and a batch goes out only at 256 spans or on a flush.
    return select {
      channel.onReceiveCatching { result ->
        if (!result.isSuccess) {
          // The processor is shutting down
          return@onReceiveCatching false
        }

        currentBatch.add(result.getOrThrow())

        if (currentBatch.size >= maxBatchSize) {
          sendBatch(currentBatch)
        }

        true
      }

      forceFlushChannel.onReceiveCatching { result ->
        if (!result.isSuccess) {
          // The processor is shutting down
          return@onReceiveCatching false
        }

        val resultCode = result.getOrThrow()
        try {
          sendBatch(currentBatch)
        } catch (e: Throwable) {
          resultCode.failExceptionally(e)
          throw e
        }

        try {
          resultCode.succeed()
        } catch (e: Throwable) {
          resultCode.failExceptionally(e)
          throw e
        }

        true
      }

      onTimeout(batchTimeout) {
        sendBatch(currentBatch)
        true
      }
    }
  }

  internal suspend fun sendBatch(batch: MutableList<ReadableSpan>) {
    // A failed export is only logged, and the batch is cleared anyway, so those spans are not
    // retried. Cancellation is rethrown before the clear, which leaves them for the final drain.
    if (batch.isNotEmpty()) {
      try {
        val result = exporter.export(batch.map { it.toSpanData() })
        result.await()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        logger.error("Unable to export spans", e)
      }

      batch.clear()
    }

    val numDropped = droppedSpans.getAndSet(0)

    if (numDropped > 0) {
      logger.debug { "Dropped $numDropped spans" }
    }
  }

  /**
   * The code completes only after the spans batched so far have been exported.
   */
  override fun forceFlush(): CompletableResultCode {
    val result = CompletableResultCode()
    forceFlushChannel.trySend(result)
    return result
  }

  override fun shutdown(): CompletableResultCode {
    // Closing the span channel and cancelling the flush channel makes processorIteration return
    // false, ending the loop and starting the final drain; queued flush results are failed.
    val resultCode = processorJob.toResultCode()
    channel.close()
    forceFlushChannel.cancel()
    return resultCode
  }

  companion object {
    private val logger = Logger.tag("ChannelBatchSpanProcessor")
  }
}
