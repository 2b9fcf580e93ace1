package ai.grazie.code.indexing.types.cluster

import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import java.util.concurrent.atomic.AtomicInteger

/**
 * A group of a snapshot's files indexed together: its name and its parent's, the hashes of its content
 * and paths and of its children, its children's names, its files' paths and its depth in the tree.
 */
class FileCluster(
    val snapshot: Snapshot,
    val name: String,
    val parentName: String?,
    var contentAndPathsHash: ByteArray,
    var childrenHash: ByteArray,
    val childrenNames: MutableSet<String>,
    val paths: ClusterPathStorage,
    val depth: Int,
) {
    /** How many chunks of this cluster's files have been indexed. */
    val indexedChunkCount: AtomicInteger = AtomicInteger()

    companion object {
        fun fromFileCluster(cluster: FileCluster): FileClusterDTO = FileClusterDTO(
            cluster.name,
            cluster.parentName,
            cluster.contentAndPathsHash,
            cluster.childrenHash,
            cluster.childrenNames.toSet(),
            cluster.paths.paths,
            cluster.depth,
        )
    }
}
