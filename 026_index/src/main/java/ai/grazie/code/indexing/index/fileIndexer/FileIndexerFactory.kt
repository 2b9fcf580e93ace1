/*
 * Picks the FileIndexer implementation for an index from the cluster type of its descriptor. Both
 * DirLevelBased and None lead to ClusterFileIndexer. That indexer gets the descriptor, the
 * clustering mediator, the indexer parameters and processChunk, which receives each file cluster
 * together with its extracted entities.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.ClusterType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import java.nio.file.Path

object FileIndexerFactory {
    /** Creates a [FileIndexer] responsible for extracting entities from files or groups of files with parents. */
    fun createFileIndexer(
        indexDescriptor: IndexDescriptor,
        clusteringMediator: ClusteringMediator,
        indexerParameters: IndexerParameters,
        processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit
    ): FileIndexer<Path> =
        when (indexDescriptor.clusterType) {
            // The when is used as an expression with no else branch, so adding a ClusterType value
            // without handling it here stops the code from compiling.
            ClusterType.DirLevelBased, ClusterType.None ->
                ClusterFileIndexer(
                    indexDescriptor,
                    clusteringMediator,
                    indexerParameters,
                    processChunk
                )
        }
}
