package ai.grazie.code.indexing.index.utils

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume

/**
 * Utility class for parallel processing of items in batches.
 *
 * Items are sent through a channel to workers that process batches in parallel
 *
 * [process] starts a coroutine that produces items for processing.
 * Each sent item is put into a _batch_. When the batch is full (or the producer is done), it's sent to the processing channel.
 * When the channel is full, sending to it suspends until one of the workers takes a batch; this effectively implements a backpressure.
 *
 * [process] also starts [workers] coroutines with a [processor] passed.
 * Each worker receives batch from the channel and processes it.
 */
class ParallelBatchProcessor<T>(private val batchSize: Int, private val workers: Int = 4, private val channelCapacity: Int = workers) {
    data class Batch<T>(val items: List<T>)

    interface Batcher<T> {
        suspend fun send(item: T)
    }

    suspend fun process(
        producer: suspend Batcher<T>.() -> Unit,
        processor: suspend (workerId: Int, batch: Batch<T>) -> Unit,
    ) {
        val channel = Channel<Batch<T>>(channelCapacity)
        val batcher = object : Batcher<T> {
            private val batch = ArrayList<T>(batchSize)

            override suspend fun send(item: T) {
                batch.add(item)
                if (batch.size >= batchSize) {
                    // Copy before sending, because the buffer is cleared and reused right after; a
                    // worker holding it would see its items vanish.
                    channel.send(Batch(batch.toList()))
                    batch.clear()
                }
            }

            suspend fun flush() {
                // An empty remainder sends no batch.
                if (batch.isEmpty()) return
                channel.send(Batch(batch.toList()))
            }
        }

        coroutineScope {
            launch {
                try {
                    producer(batcher)
                    batcher.flush()
                } catch (e: Throwable) {
                    // Close on failure too, so workers stop waiting for batches that will never
                    // come.
                    channel.close()
                    throw e
                }
                // Closing only after flush lets workers drain every queued batch, then end their
                // loops.
                channel.close()
            }
            launch {
                // consume cancels the channel if the workers fail, so a producer suspended in send
                // is released.
                channel.consume {
                    coroutineScope {
                        (0 until workers).forEach { worker ->
                            launch {
                                for (batch in channel) {
                                    processor(worker, batch)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
