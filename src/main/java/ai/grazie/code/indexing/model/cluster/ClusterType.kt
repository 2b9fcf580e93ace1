package ai.grazie.code.indexing.model.cluster

/** How a snapshot's files are grouped into clusters: by directory level, or not at all. */
enum class ClusterType { DirLevelBased, None }
