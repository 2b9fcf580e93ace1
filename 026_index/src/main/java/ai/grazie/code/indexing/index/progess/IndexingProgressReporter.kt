/*
 * Turns indexing lifecycle events into percentage updates for an optional listener. A stage change
 * reports that stage's starting percent. During INDEXING, reused plus indexed cluster counts are
 * mapped onto that stage's 90-percent span, and an update is sent only when the whole percent
 * changes. setTotalClusters must be given a positive count, and the stage must be INDEXING, before
 * any nonzero setClustersIndexed call. After onError or onCancelled the reporter is terminated, so
 * indexingFinished sends nothing until reset clears the flag.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.client.IndexingProgressListener

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class IndexingProgressReporter(
    val progressListener: IndexingProgressListener?
) {

    private val totalClusters = AtomicInteger(0)
    private val reusedClusters = AtomicInteger(0)
    private val processedClusters = AtomicInteger(0)
    private val currentStage = AtomicReference(IndexingStage.CLUSTERING)
    private val terminated = AtomicBoolean(false)

    fun reset() {
        setIndexingStage(IndexingStage.entries.first())
        totalClusters.set(0)
        processedClusters.set(0)
        reusedClusters.set(0)
        terminated.set(false)
    }

    fun setTotalClusters(count: Int) {
        totalClusters.set(count)
    }

    fun setIndexingStage(stage: IndexingStage) {
        progressListener?.onProgressUpdate(stage.startingPercent)
        currentStage.set(stage)
    }

    fun setClustersReused(newReused: Int) {
        // Reused clusters send no update of their own; they only show up in the percent on the
        // next nonzero setClustersIndexed call.
        require(currentStage.get() == IndexingStage.INDEXING) { "Can't process clusters in stage ${currentStage.get()}" }
        reusedClusters.addAndGet(newReused)
    }

    fun setClustersIndexed(newProcessed: Int) {
        require(currentStage.get() == IndexingStage.INDEXING) { "Can't process clusters in stage ${currentStage.get()}" }
        if (newProcessed == 0) {
            return
        }
        val total = totalClusters.get()
        check(total > 0) { "Total clusters is 0, can't process clusters" }
        // Both snapshots count reused clusters as done, so progress is measured against all
        // clusters and not only newly indexed ones.
        val oldProcessed = reusedClusters.get() + processedClusters.get()
        val updatedProcessed = reusedClusters.get() + processedClusters.addAndGet(newProcessed)
        // Example: with total 180, each percent is 2 clusters; going from 3 to 5 processed moves
        // the percent from 1 to 2, so the listener gets 5 + 2 = 7.
        val clustersPerPercent = total.toDouble() / IndexingStage.INDEXING.percentCapacity
        if (clustersPerPercent <= 0) {
            return
        }
        val oldPercent =
            (oldProcessed / clustersPerPercent).toInt().coerceAtMost(IndexingStage.INDEXING.percentCapacity)
        val newPercent =
            (updatedProcessed / clustersPerPercent).toInt().coerceAtMost(IndexingStage.INDEXING.percentCapacity)
        if (oldPercent != newPercent) {
            progressListener?.onProgressUpdate(IndexingStage.INDEXING.startingPercent + newPercent)
        }
    }

    fun indexingFinished() {
        if (terminated.get()) {
            return
        }
        progressListener?.onProgressUpdate(100)
        progressListener?.onIndexingFinished(totalClusters.get(), processedClusters.get())
    }

    fun onError(e: Throwable) {
        terminated.set(true)
        progressListener?.onError(e)
    }

    fun onCancelled(e: Throwable) {
        terminated.set(true)
        progressListener?.onCancelled(e)
    }
}
