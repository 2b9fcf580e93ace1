/*
 * Turns stage changes and cluster counts into percentage updates for an optional listener, and
 * does nothing when the listener is null. setTotalClusters must come before setClustersIndexed in
 * the INDEXING stage. Processed counts accumulate, and an update is sent only when the whole
 * percent changes. Counters are atomic.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.client.IndexingProgressListener
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class IndexingProgressReporter(val progressListener: IndexingProgressListener?) {

    private val totalClusters: AtomicInteger = AtomicInteger(0)
    private val processedClusters: AtomicInteger = AtomicInteger(0)
    private val currentStage: AtomicReference<IndexingStage> = AtomicReference(IndexingStage.CLUSTERING)

    fun reset() {
        setIndexingStage(IndexingStage.entries.first())
        totalClusters.set(0)
        processedClusters.set(0)
    }

    fun setTotalClusters(count: Int) {
        totalClusters.set(count)
    }

    fun setIndexingStage(stage: IndexingStage) {
        progressListener?.onProgressUpdate(stage.startingPercent)
        currentStage.set(stage)
    }

    fun setClustersIndexed(newProcessed: Int) {
        // Outside INDEXING this throws IllegalArgumentException.
        require(currentStage.get() == IndexingStage.INDEXING) {
            "Can't process clusters in stage ${currentStage.get()}"
        }
        if (newProcessed == 0) return
        val total = totalClusters.get()
        check(total > 0) { "Total clusters is 0, can't process clusters" }
        val oldProcessed = processedClusters.get()
        val updatedProcessed = processedClusters.addAndGet(newProcessed)
        val clustersPerPercent = total / IndexingStage.INDEXING.percentCapacity
        // With fewer clusters than percentCapacity, no per-cluster updates are sent.
        if (clustersPerPercent > 0) {
            // Long avoids overflow; with capacity 50 and total 200, going from 3 to 5 processed
            // moves 0 to 1.
            val oldPercent = (oldProcessed.toLong() * IndexingStage.INDEXING.percentCapacity / total).toInt()
            val newPercent = (updatedProcessed.toLong() * IndexingStage.INDEXING.percentCapacity / total).toInt()
            if (oldPercent != newPercent) {
                progressListener?.onProgressUpdate(IndexingStage.INDEXING.startingPercent + newPercent)
            }
        }
    }

    fun indexingFinished() {
        // 100 is sent before the finished callback.
        progressListener?.onProgressUpdate(100)
        progressListener?.onIndexingFinished(this.totalClusters.get())
    }

    fun onError(e: Throwable) {
        progressListener?.onError(e)
    }

    fun onCancelled(e: Throwable) {
        progressListener?.onCancelled(e)
    }
}
