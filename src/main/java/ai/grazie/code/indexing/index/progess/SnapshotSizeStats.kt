/*
 * Mutable size counters; updateStats overwrites all three fields, and the converted info drops the
 * cluster count.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo

data class SnapshotSizeStats(
    var clusterCount: Long,
    var totalFilesCount: Long,
    var totalSizeBytes: Long
) {
    /**
     * Integer division truncates, so 2047 bytes gives 1 KB.
     */
    fun getTotalSizeKB() = totalSizeBytes / 1024

    fun updateStats(other: SnapshotSizeStats) {
        clusterCount = other.clusterCount
        totalFilesCount = other.totalFilesCount
        totalSizeBytes = other.totalSizeBytes
    }

    fun toSnapshotSizeInfo(): SnapshotSizeInfo {
        return SnapshotSizeInfo(totalFilesCount, getTotalSizeKB())
    }
}
