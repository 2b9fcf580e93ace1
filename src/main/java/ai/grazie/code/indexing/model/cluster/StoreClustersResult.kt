package ai.grazie.code.indexing.model.cluster

/** What the index answers for stored clusters: the ids of the clusters that still need indexing. */
data class StoreClustersResult(val clusterIdsForIndexing: Set<String>)
