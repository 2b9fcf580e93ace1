package ai.grazie.code.indexing.types.cluster

/** The relative paths of a cluster's files. */
interface ClusterPathStorage {
    val size: Int
    val paths: List<String>
    fun addPath(path: String)
    fun clear()
}
