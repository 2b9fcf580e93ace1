/*
 * Mutable running totals for a snapshot, convertible to SnapshotSizeInfo with size in kilobytes.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo

data class SnapshotSizeStats(var clusterCount: Long, var totalFilesCount: Long, var totalSizeBytes: Long) {

    fun getTotalSizeKB(): Long {
        // Integer division truncates, so 2047 bytes gives 1.
        return this.totalSizeBytes / 1024
    }

    fun toSnapshotSizeInfo(): SnapshotSizeInfo {
        return SnapshotSizeInfo(this.totalFilesCount, this.getTotalSizeKB())
    }
}
