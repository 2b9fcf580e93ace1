/*
 * Decides, for each cluster an indexer reaches, whether it still needs indexing, and reports
 * finished clusters to a ClusteringMediator. Clusters are grouped into batches of 32 by position.
 * The first caller for a batch marks it IN_PROGRESS and asks the mediator which names need
 * indexing, while other callers for that batch wait. Names the mediator does not return are
 * recorded as already done. Finished clusters collect in a buffer under a second mutex and are
 * sent to afterClustersIndexed in groups of 32 or when flush is called. One shared counter adds
 * the clusters skipped at batch load to those flushed, and is logged against the total.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.TelemetryTracer
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public data class ClusterProcessingTracker(
    private val label: String,
    private val clustersList: Sequence<FileCluster>,
    public val indexDescriptor: IndexDescriptor,
    public val snapshot: Snapshot,
    private val progressReporter: IndexingProgressReporter?,
    public val tracer: TelemetryTracer
) {
    private val batchStatusMutex = Mutex()
    /**
     * Maps a batch number to the names of clusters that the mediator did not report as needing
     * indexing; a key appears here only after a batch loads successfully.
     */
    private val alreadyProcessed = HashMap<Int, MutableSet<String>>()

    private val processedMutex = Mutex()
    private val processedClustersBuffer = HashSet<FileClusterDTO>(32)
    private val processedClustersCount = AtomicInteger(0)
    private val batchStatus = ConcurrentHashMap<Int, BatchStatus>()
    /**
     * Counted by walking the sequence on first use. clustersList is also walked again on every
     * batch load, so it must support repeated iteration.
     */
    private val totalClustersCount by lazy {
        clustersList.count()
    }

    /**
     * Returns true when the cluster at clusterIndex still has to be indexed. For example, index 70
     * falls in batch 2, which covers indexes 64 to 95.
     */
    suspend fun beforeClustersProcessing(
        clusteringMediator: ClusteringMediator,
        clusterIndex: Int,
        clusterName: String
    ): Boolean {
        // We will load `batchSize` clusters and will set the status for `batchSize` clusters
        val batchNumber = clusterIndex / 32

        batchStatusMutex.withLock {
            if (alreadyProcessed.containsKey(batchNumber)) {
                // Means the batch was processed, let's check whether the current cluster is already processed
                return isClusterNotProcessed(batchNumber, clusterName)
            }

            if (!batchStatus.containsKey(batchNumber)) {
                batchStatus[batchNumber] = BatchStatus.NOT_PROCESSED
            }

            return when(batchStatus[batchNumber]) {
                BatchStatus.NOT_PROCESSED -> {
                    batchStatus[batchNumber] = BatchStatus.IN_PROGRESS
                    // The mutex is released while the mediator call runs so other batches can
                    // proceed. loadNewBatch takes the lock again itself to store its results.
                    batchStatusMutex.withUnlock {
                        loadNewBatch(batchNumber, clusteringMediator)
                    }

                    // Acquired lock again, so continue check, just use original method
                    isClusterNotProcessed(batchNumber, clusterName)
                }
                BatchStatus.IN_PROGRESS -> {
                    batchStatusMutex.withUnlock {
                        waitForBatchCompletion(batchNumber)
                    }

                    // Acquired lock again
                    isClusterNotProcessed(batchNumber, clusterName)
                }
                BatchStatus.PROCESSED -> {
                    isClusterNotProcessed(batchNumber, clusterName)
                }
                null -> error("Batch status is null for $batchNumber")
            }
        }

    }

    private fun isClusterNotProcessed(batchNumber: Int, clusterName: String) =
        alreadyProcessed[batchNumber]?.contains(clusterName) != true

    private suspend fun waitForBatchCompletion(batchNumber: Int) {
        // Polls every 50 ms without holding batchStatusMutex and returns once the loader marks
        // the batch PROCESSED or resets it after a failed load.
        while (batchStatus[batchNumber] == BatchStatus.IN_PROGRESS) {
            delay(50)
        }
    }

    private suspend fun loadNewBatch(batchNumber: Int, clusteringMediator: ClusteringMediator): List<String> {
        val startIndex = batchNumber * 32
        // drop and take walk the sequence from its start for every batch, and the last batch may
        // hold fewer than 32 clusters.
        val nextBatch = clustersList.drop(startIndex).take(32).toSet()

        logger.info {
            "[$label][${snapshot.repo}] Calling before clusters indexed, batch number $batchNumber with ${nextBatch.size} clusters"
        }

        val indexingNeeded = try {
            tracer.withSpan("create clusters") {
                tracer.setAttributeToCurrentSpan("batch_number", batchNumber)
                clusteringMediator.beforeClustersIndexed(indexDescriptor, snapshot, nextBatch)
            }
        } catch (e: Throwable) {
            // Resetting the status ends the polling of waiters and lets a later call retry the
            // load.
            batchStatus[batchNumber] = BatchStatus.NOT_PROCESSED
            throw e
        }
        // Every name the mediator did not list as needing indexing counts as already done.
        val processed = nextBatch
            .map { it.name }
            .filter { !indexingNeeded.contains(it) }
            .toList()
        batchStatusMutex.withLock {
            // This check records each batch only once, so its skipped clusters are added to the
            // counter once.
            if (!alreadyProcessed.containsKey(batchNumber)) {
                alreadyProcessed.getOrPut(batchNumber) { HashSet(processed.size) }.addAll(processed)

                processedClustersCount.addAndGet(processed.size)
                logger.info {
                    "[$label][${snapshot.repo}] Batch number $batchNumber contains ${processed.size} already processed clusters"
                }
            }
            batchStatus[batchNumber] = BatchStatus.PROCESSED
        }
        return processed
    }

    suspend fun onClusterProcessed(clusteringMediator: ClusteringMediator, cluster: FileCluster) {
        val bufferSize = processedMutex.withLock {
            // The cluster is stored as a DTO; the set keeps one entry for DTOs that compare equal.
            processedClustersBuffer.add(FileCluster.fromFileCluster(cluster))
            processedClustersBuffer.size
        }
        // While fewer than 32 entries are buffered nothing is sent, and the rest go out only when
        // flush is called directly.
        if (bufferSize < 32) {
            return
        }
        flush(clusteringMediator)
    }

    suspend fun flush(clusteringMediator: ClusteringMediator) {
        val clustersToProcess = processedMutex.withLock {
            // Copying and clearing under the lock means each buffered entry is taken by exactly
            // one flush, even when several flushes run at once.
            processedClustersBuffer.toSet().also { processedClustersBuffer.clear() }
        }
        if (clustersToProcess.isEmpty()) {
            return
        }
        tracer.withSpan("after indexed") {
            clusteringMediator.afterClustersIndexed(indexDescriptor, snapshot, clustersToProcess)
        }

        val count = (processedClustersCount.addAndGet(clustersToProcess.size))
        logger.info { "[$label][${snapshot.repo}] Processed clusters: $count / $totalClustersCount" }
        // Passes the size of this group only, not the running count.
        progressReporter?.setClustersIndexed(clustersToProcess.size)
    }

    enum class BatchStatus {
        NOT_PROCESSED,
        IN_PROGRESS,
        PROCESSED,
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
