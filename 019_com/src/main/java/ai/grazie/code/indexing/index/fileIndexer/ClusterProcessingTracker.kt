/*
 * Tracks which file clusters in a sequence still need indexing and reports finished ones back to a
 * clustering mediator. Clusters are grouped into batches of 32 by index. The first caller for a
 * batch asks the mediator which of those clusters need indexing, while concurrent callers for the
 * same batch poll until that load finishes or is reset. Finished clusters are buffered and passed
 * to the mediator's after-indexed hook in groups of 32, so a final flush call is needed to send
 * the remainder. One mutex guards the batch bookkeeping; the other guards the finished-cluster
 * buffer and the counter.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.TelemetryTracer
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

data class ClusterProcessingTracker(
    private val label: String,
    private val clustersList: Sequence<FileCluster>,
    val indexDescriptor: IndexDescriptor,
    val snapshot: Snapshot,
    private val progressReporter: IndexingProgressReporter?,
    val tracer: TelemetryTracer,
) {
    private val batchStatusMutex = Mutex()
    /**
     * Per batch number, the names of clusters the mediator did not ask to index. A key is present
     * only once that batch has loaded successfully.
     */
    private val alreadyProcessed: MutableMap<Int, MutableSet<String>> = HashMap()

    private val processedMutex = Mutex()
    private val processedClustersBuffer: MutableSet<FileClusterDTO> = HashSet(32)
    private var processedClustersCount = 0

    private val batchStatus: MutableMap<Int, BatchStatus> = ConcurrentHashMap()

    /**
     * Counting walks the whole sequence once, the first time a progress message is logged.
     */
    private val totalClustersCount by lazy { clustersList.count() }

    suspend fun beforeClustersProcessing(
        clusteringMediator: ClusteringMediator,
        clusterIndex: Int,
        clusterName: String,
    ): Boolean {
        // For example, index 70 falls in batch 2, which covers indices 64 to 95.
        val batchNumber = clusterIndex / 32
        batchStatusMutex.withLock {
            // I assume that there is no such case when caches are already filled and batch is not processed
            if (alreadyProcessed.containsKey(batchNumber)) {
                return isClusterNotProcessed(batchNumber, clusterName)
            }

            if (!batchStatus.containsKey(batchNumber)) batchStatus[batchNumber] = BatchStatus.NOT_PROCESSED
            val status = batchStatus[batchNumber]
            when (status) {
                null -> throw IllegalStateException("Batch status is null for $batchNumber")
                BatchStatus.NOT_PROCESSED -> {
                    // Setting IN_PROGRESS before unlocking means only this caller loads the batch;
                    // any other caller sees the status and waits instead.
                    batchStatus[batchNumber] = BatchStatus.IN_PROGRESS
                    // the lock is released while the batch is being loaded
                    batchStatusMutex.unlock()
                    try {
                        loadNewBatch(batchNumber, clusteringMediator)
                    } finally {
                        // Relocking in finally keeps the enclosing withLock balanced when loading
                        // throws.
                        batchStatusMutex.lock()
                    }
                }

                BatchStatus.IN_PROGRESS -> {
                    // The wait has to run without the lock, because the loader must take it again
                    // to publish PROCESSED.
                    batchStatusMutex.unlock()
                    waitForBatchCompletion(batchNumber)
                    // If the load failed, the status is back to NOT_PROCESSED and the batch has no
                    // entry, so this caller treats the cluster as not processed.
                    batchStatusMutex.lock()
                }

                BatchStatus.PROCESSED -> {}
            }

            return isClusterNotProcessed(batchNumber, clusterName)
        }
    }

    enum class BatchStatus {
        NOT_PROCESSED,
        IN_PROGRESS,
        PROCESSED,
    }

    private fun isClusterNotProcessed(batchNumber: Int, clusterName: String): Boolean {
        val processedSet = alreadyProcessed[batchNumber]
        return processedSet == null || !processedSet.contains(clusterName)
    }

    private suspend fun waitForBatchCompletion(batchNumber: Int) {
        // Polls every 50 ms until the loader publishes PROCESSED or resets the batch after a failed load.
        while (batchStatus[batchNumber] == BatchStatus.IN_PROGRESS) delay(50L)
    }

    private suspend fun loadNewBatch(batchNumber: Int, clusteringMediator: ClusteringMediator): List<String> {
        val startIndex = batchNumber * 32
        // The sequence is iterated again from the start; batch 2 yields elements 64 to 95, and the
        // last batch may hold fewer.
        val nextBatch = clustersList.drop(startIndex).take(32).toSet()
        logger.info { "[$label][${snapshot.repo}] Calling before clusters indexed, batch number $batchNumber with ${nextBatch.size} clusters" }
        val indexingNeeded = try {
            tracer.withSpan("create clusters") {
                tracer.setAttributeToCurrentSpan("batch_number", batchNumber)
                clusteringMediator.beforeClustersIndexed(indexDescriptor, snapshot, nextBatch)
            }
        } catch (e: Throwable) {
            // Resetting the status stops waiters from polling forever and lets a later caller
            // retry the load.
            batchStatus[batchNumber] = BatchStatus.NOT_PROCESSED
            throw e
        }
        // Clusters the mediator did not return are counted as already processed.
        val processed = nextBatch.map { it.name }.filterNot { it in indexingNeeded }.toList()
        batchStatusMutex.withLock {
            // This guard keeps a batch from being recorded and counted twice.
            if (!alreadyProcessed.containsKey(batchNumber)) {
                alreadyProcessed.getOrPut(batchNumber) { HashSet(processed.size) }.addAll(processed)
                processedMutex.withLock { processedClustersCount += processed.size }
                logger.info { "[$label][${snapshot.repo}] Batch number $batchNumber contains ${processed.size} already processed clusters" }
            }
            batchStatus[batchNumber] = BatchStatus.PROCESSED
        }

        return processed
    }

    suspend fun onClusterProcessed(clusteringMediator: ClusteringMediator, cluster: FileCluster) {
        processedMutex.withLock {
            processedClustersBuffer.add(FileCluster.fromFileCluster(cluster))
            // Returning inside withLock still releases the lock, so the buffer only flushes once
            // it reaches 32 entries.
            if (processedClustersBuffer.size < 32) return
        }
        flush(clusteringMediator)
    }

    suspend fun flush(clusteringMediator: ClusteringMediator) {
        val clustersToProcess = processedMutex.withLock {
            // The copy and clear happen under the lock, so the mediator call runs unlocked and
            // clusters added meanwhile go to the next group.
            val batchToProcess = processedClustersBuffer.toSet()
            processedClustersBuffer.clear()
            batchToProcess
        }
        if (clustersToProcess.isEmpty()) return

        tracer.withSpan("after indexed") {
            clusteringMediator.afterClustersIndexed(indexDescriptor, snapshot, clustersToProcess)
        }
        processedMutex.withLock {
            processedClustersCount += clustersToProcess.size
            logger.info { "[$label][${snapshot.repo}] Processed clusters: $processedClustersCount / $totalClustersCount" }
        }
        progressReporter?.setClustersIndexed(clustersToProcess.size)
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create(ClusterProcessingTracker::class)
    }
}
