package ai.grazie.code.indexing.model

/** An index a repository has on the server, with the snapshots stored in it. */
data class IndexAvailability(
    val indexAlias: IndexAlias,
    val snapshots: List<IndexedSnapshot>,
)

/** A stored snapshot of an index: its revision and how many file clusters it holds. */
data class IndexedSnapshot(val rev: String, val clusters: Int)
