/*
 * Splits a tree of FileClusterNode into a SnapshotDiff of clusters to reuse and clusters to
 * rebuild. It does this either from flags already set on each node or by comparing hashes with
 * stored FileClusterDTO records. Both paths walk the tree depth-first with an explicit stack.
 */
package ai.grazie.code.indexing.index.cluster.diff

import ai.grazie.code.indexing.index.cluster.FileClusterNode
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.HashUtils

class FileClusterDiffBuilder {
    /**
     * Visits every node reachable from the roots and classifies each by its own flags alone, so a
     * clean child under a modified parent is still reused.
     */
    fun buildClusterDiffFromGitDiff(clusterTreeRoots: Set<FileClusterNode>): SnapshotDiff {
        val diff = SnapshotDiff()
        val stack = ArrayDeque<FileClusterNode>()
        clusterTreeRoots.forEach { stack.add(it) }

        while (stack.isNotEmpty()) {
            val cluster = stack.removeLast()
            cluster.children.forEach { stack.add(it) }
            addClusterToDiff(diff, cluster)
        }

        return diff
    }

    private fun addClusterToDiff(diff: SnapshotDiff, clusterNode: FileClusterNode) {
        if (!clusterNode.diffInfo.isContentDiffAffected && !clusterNode.diffInfo.isChildrenDiffAffected) {
            diff.fullyReuse.add(clusterNode.cluster)
        } else {
            diff.modifiedClusters.add(clusterNode.cluster)
        }
    }

    fun buildClusterDiffFromClusters(
        nodes: Set<FileClusterNode>,
        roots: Set<FileClusterNode>,
        oldClusters: Map<String, FileClusterDTO>
    ): SnapshotDiff {
        val diff = SnapshotDiff()
        // With no stored clusters nothing can match, so every node is marked modified; roots is
        // not used on this path.
        if (oldClusters.isEmpty()) {
            diff.modifiedClusters.addAll(nodes.map { it.cluster })
            return diff
        }

        val oldClustersMap = oldClusters.toMutableMap()
        val stack = ArrayDeque<FileClusterNode>()
        for (root in roots) {
            stack.add(root)
        }

        while (stack.isNotEmpty()) {
            val clusterNode = stack.removeLast()
            val newCluster = clusterNode.cluster
            // Removing the match means a name reached twice matches only once; the second visit
            // gets null and is marked modified.
            val oldCluster = oldClustersMap.remove(newCluster.name)
            // A missing name or a differing content or children hash marks the cluster modified
            // and queues its children. Otherwise its whole subtree is reused without descending:
            // an unchanged root with three descendants adds four clusters to fullyReuse.
            if (oldCluster == null || oldCluster.hash != HashUtils.asHashToString(newCluster.contentAndPathsHash)
                || oldCluster.childHash != HashUtils.asHashToString(newCluster.childrenHash)
            ) {
                diff.modifiedClusters.add(newCluster)
                for (child in clusterNode.children) {
                    stack.add(child)
                }
            } else {
                diff.fullyReuse.addAll(subtreeNodes(clusterNode))
            }
        }

        return diff
    }

    private fun subtreeNodes(node: FileClusterNode): Set<FileCluster> {
        val result = mutableSetOf<FileCluster>()
        val stack = ArrayDeque<FileClusterNode>()
        stack.add(node)
        while (stack.isNotEmpty()) {
            val cluster = stack.removeLast()
            cluster.children.forEach { stack.add(it) }
            result.add(cluster.cluster)
        }

        return result
    }
}
