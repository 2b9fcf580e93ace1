/*
 * A tree node that pairs a FileCluster with its child nodes and a ClusterDiffInfo saying whether
 * the cluster was affected by a change.
 */
package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.index.cluster.diff.ClusterDiffInfo
import ai.grazie.code.indexing.types.cluster.FileCluster

class FileClusterNode(
    var cluster: FileCluster,
    val children: MutableSet<FileClusterNode>,
    val diffInfo: ClusterDiffInfo
) {
    /**
     * Equality and hashCode use only cluster and diffInfo, so nodes with equal clusters and flags
     * but different children count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileClusterNode) return false

        if (cluster != other.cluster) return false
        if (diffInfo != other.diffInfo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cluster.hashCode()
        result = 31 * result + diffInfo.hashCode()
        return result
    }

    override fun toString(): String {
        return "FileClusterNode(cluster=$cluster, children=$children, diffInfo=$diffInfo)"
    }
}
