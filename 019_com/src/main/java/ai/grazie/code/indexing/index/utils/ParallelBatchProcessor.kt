/*
 * Fans batches from one producer out to a fixed number of worker coroutines on Dispatchers.Default
 * through a bounded channel. process suspends until the producer and every worker finish.
 */
package ai.grazie.code.indexing.index.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel

class ParallelBatchProcessor<T>(
    private val workers: Int = 4,
    private val channelCapacity: Int = workers,
) {
    suspend fun process(
        producer: suspend (SendChannel<List<T>>) -> Unit,
        processor: suspend (List<T>) -> Unit,
    ) {
        coroutineScope {
            // Once the capacity is full, send in the producer suspends until a worker takes a
            // batch.
            val channel = Channel<List<T>>(channelCapacity)
            val producerJob = launch {
                try {
                    producer(channel)
                } finally {
                    // Without closing, each worker's for loop would keep waiting for more batches
                    // and process would never return.
                    channel.close()
                }
            }

            val workerJobs = List(workers) {
                launch(Dispatchers.Default) {
                    for (batch in channel) {
                        processor(batch)
                    }
                }
            }

            producerJob.join()
            workerJobs.joinAll()
        }
    }
}
