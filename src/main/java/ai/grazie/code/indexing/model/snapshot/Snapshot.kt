package ai.grazie.code.indexing.model.snapshot

import kotlinx.serialization.Serializable

/** A repository at one revision, as the index stores it. */
@Serializable
data class Snapshot(val repo: String, val rev: String)

/** Who indexes a snapshot. */
enum class SnapshotIndexerType { USER }

/** A snapshot with what indexing it records besides: who indexes it, the branches holding the revision and the indexing library's version. */
class SnapshotExtended(
    repositoryId: String,
    revision: String,
    val indexerType: SnapshotIndexerType,
    val branches: Set<String>,
    val libraryVersion: String?,
) {
    val repo: String = repositoryId
    val rev: String = revision

    fun asSnapshot(): Snapshot = Snapshot(repo, rev)
}
