package ai.grazie.code.indexing.model.metrics

import ai.grazie.code.indexing.model.snapshot.Snapshot
import kotlinx.serialization.Serializable

/** What an indexing run records about itself (kept in the stats file between runs); times in epoch milliseconds. */
@Serializable
data class IndexingDataStats(
    val snapshot: Snapshot,
    val sourceFileCount: Long = 0,
    val startupTime: Long = System.currentTimeMillis(),
    val clusterizationTime: Long = 0,
    val chunksSample: List<String> = emptyList(),
)
