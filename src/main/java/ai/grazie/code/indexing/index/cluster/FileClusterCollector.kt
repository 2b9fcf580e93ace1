package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.types.cluster.FileCluster
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that transforms file cluster nodes into their file clusters.
 * Maps each node of the tree structure to its cluster and passes it downstream.
 *
 * @property downstream The collector that receives the extracted [FileCluster] objects
 */
class FileClusterCollector(private val downstream: FlowCollector<FileCluster>) : FlowCollector<FileClusterNode> {
    /**
     * Extracts the cluster from the input node and emits it downstream.
     *
     * @param value The file cluster node to process
     */
    override suspend fun emit(value: FileClusterNode) {
        // Only the cluster is passed on. The node's children and diffInfo are not forwarded.
        return downstream.emit(value.cluster)
    }
}
