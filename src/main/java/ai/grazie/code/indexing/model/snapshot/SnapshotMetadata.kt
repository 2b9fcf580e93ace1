package ai.grazie.code.indexing.model.snapshot

import kotlin.time.Instant

/** A snapshot the index server lists for a descriptor: its repository, its revision and start, and when it was created. */
data class SnapshotMetadata(
    val repository: SnapshotRepository,
    val snapshot: SnapshotRun,
    val createdAt: Instant,
)

/** The repository a snapshot belongs to; an open-source one is indexed by the OSS job. */
data class SnapshotRepository(val id: String, val isOss: Boolean)

/** The revision a snapshot indexed and when its indexing started. */
data class SnapshotRun(val rev: String, val startTime: Instant)
