package ai.grazie.code.indexing.model.cluster

import ai.grazie.code.indexing.types.utils.HashUtils

/** A file cluster as the index stores it; a cluster is known by its name within its snapshot. */
class FileClusterDTO(
    val name: String,
    val parentName: String?,
    val contentAndPathsHash: ByteArray,
    val childrenHash: ByteArray,
    val childrenNames: Set<String>,
    val paths: List<String>,
    val depth: Int,
) {
    val id: String get() = name

    /** The content-and-paths hash and the children's hash as the hex text clusters are compared by. */
    val hash: String get() = HashUtils.asHashToString(contentAndPathsHash)
    val childHash: String get() = HashUtils.asHashToString(childrenHash)
}
