/*
 * Accumulates counts of processed files, bytes and lines, and converts them into a
 * SnapshotProcessedInfo.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo

class FileIndexingStats {
    /**
     * Private, so it can change only through setFilesProcessed, which overwrites the count, or
     * through merge, which adds to it.
     */
    private var filesProcessed: Long = 0
    var bytesProcessed: Long = 0
    var locProcessed: Long = 0

    fun setFilesProcessed(filesProcessed: Long) {
        this.filesProcessed = filesProcessed
    }

    /**
     * Mutates and returns the receiver, leaving other unchanged, so chained merges accumulate into
     * the first object.
     */
    fun merge(other: FileIndexingStats): FileIndexingStats {
        this.filesProcessed += other.filesProcessed
        this.bytesProcessed += other.bytesProcessed
        this.locProcessed += other.locProcessed
        return this
    }

    /**
     * Bytes are divided by 1024 with integer division, which truncates: 1500 bytes gives 1, and
     * anything under 1024 gives 0.
     */
    fun toSnapshotProcessedInfo(): SnapshotProcessedInfo {
        return SnapshotProcessedInfo(
            totalFiles = filesProcessed,
            totalSizeKBytes = bytesProcessed / 1024,
            totalLoc = locProcessed
        )
    }
}
