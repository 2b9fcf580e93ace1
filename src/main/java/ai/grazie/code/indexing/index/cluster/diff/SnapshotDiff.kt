/*
 * Holds the result of a cluster diff: fullyReuse has the clusters judged reusable and
 * modifiedClusters those that need rebuilding; equality and hash cover both sets.
 */
package ai.grazie.code.indexing.index.cluster.diff

import ai.grazie.code.indexing.types.cluster.FileCluster

class SnapshotDiff(
    val fullyReuse: MutableSet<FileCluster> = mutableSetOf(),
    val modifiedClusters: MutableSet<FileCluster> = mutableSetOf()
) {
    override fun toString(): String {
        return "SnapshotDiff(fullyReuse=$fullyReuse, modifiedClusters=$modifiedClusters)"
    }

    override fun hashCode(): Int {
        var result = fullyReuse.hashCode()
        result = 31 * result + modifiedClusters.hashCode()
        return result
    }

    /**
     * Compares set contents, so diffs built in different traversal orders are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SnapshotDiff) return false

        if (fullyReuse != other.fullyReuse) return false
        if (modifiedClusters != other.modifiedClusters) return false

        return true
    }
}
