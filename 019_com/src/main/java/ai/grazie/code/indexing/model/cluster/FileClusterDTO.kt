package ai.grazie.code.indexing.model.cluster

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
}
