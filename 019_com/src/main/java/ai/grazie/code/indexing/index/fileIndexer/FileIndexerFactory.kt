/*
 * Picks the FileIndexer implementation for an index from its descriptor's cluster type. The same
 * four arguments are passed through unchanged to whichever indexer is built, so callers get a
 * FileIndexer<Path> without knowing the concrete class.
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
    fun createFileIndexer(
        indexDescriptor: IndexDescriptor,
        clusteringMediator: ClusteringMediator,
        indexerParameters: IndexerParameters,
        processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit,
    ): FileIndexer<Path> {
        // This when is used as an expression with no else branch, so it compiles only while these
        // branches cover every ClusterType. Adding a new type therefore requires a new branch
        // here.
        return when(indexDescriptor.clusterType) {
            ClusterType.None -> {
                LinearFileIndexerImpl(
                    indexDescriptor = indexDescriptor,
                    clusteringMediator = clusteringMediator,
                    indexerParameters = indexerParameters,
                    processChunk = processChunk,
                )
            }
            ClusterType.DirLevelBased ->
                ClusterFileIndexerImpl(
                    indexDescriptor = indexDescriptor,
                    clusteringMediator = clusteringMediator,
                    indexerParameters = indexerParameters,
                    processChunk = processChunk,
                )
        }

    }
}
