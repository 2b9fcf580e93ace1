/*
 * Tree node pairing a replaceable file cluster with its child nodes and diff info;
 * FileClusterCollector emits each node's cluster.
 */
package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.index.cluster.diff.ClusterDiffInfo
import ai.grazie.code.indexing.types.cluster.FileCluster

data class FileClusterNode(
    var cluster: FileCluster,
    val children: MutableSet<FileClusterNode>,
    val diffInfo: ClusterDiffInfo,
)
