package ai.grazie.code.indexing.model.storage

import ai.grazie.code.indexing.model.snapshot.Snapshot

/** The server's store of a repository's source files per snapshot (the OSS index keeps them beside its outputs). */
interface RepoFileStorageReadWrite {
    val limits: RepoFileStorageLimits

    /** Stores the files' contents (by their normalized path) under the snapshot. */
    suspend fun store(snapshot: Snapshot, content: Map<String, String>)

    /** Copies the files from the old revision to the new snapshot; returns the paths it did not copy. */
    suspend fun copy(newSnapshot: Snapshot, oldRevision: String, paths: List<String>): List<String>

    /** Which of the paths the snapshot holds. */
    suspend fun getFileInfo(snapshot: Snapshot, paths: List<String>): RepoFilesInfo
}

/** How many paths one store, copy or file-info call may carry. */
data class RepoFileStorageLimits(
    val maxBatchSizeForStore: Int,
    val maxBatchSizeForCopy: Int,
    val maxBatchSizeForFileInfo: Int,
)

data class RepoFilesInfo(val existingPaths: List<String>)
