package ai.grazie.code.indexing.model.snapshot

/** What indexing a snapshot processed. */
data class SnapshotProcessedInfo(
    val totalFiles: Long,
    val totalKBytes: Long,
    val totalLoc: Long,
    val filesByLanguage: Map<String, Long> = emptyMap(),
)

/** The size of a snapshot's files. */
data class SnapshotSizeInfo(val totalFiles: Long, val totalKBytes: Long)
