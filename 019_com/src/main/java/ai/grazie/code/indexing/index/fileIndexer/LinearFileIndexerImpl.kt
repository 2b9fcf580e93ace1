/*
 * Collects the files that a linear indexer will process. The constructor passes its arguments
 * unchanged to LinearFileIndexer, and scanFiles gathers every path the workspace provider returns
 * for the start directories. It then drops excluded and nameless paths and wraps the rest as
 * JVMNamedFile.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.JVMNamedFile
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create

import java.nio.file.Path

import kotlin.io.path.nameWithoutExtension

import kotlinx.coroutines.flow.toList

open class LinearFileIndexerImpl(
    indexDescriptor: IndexDescriptor,
    clusteringMediator: ClusteringMediator,
    indexerParameters: IndexerParameters,
    processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit
) : LinearFileIndexer(indexDescriptor, clusteringMediator, indexerParameters, processChunk) {

    companion object {
        private val logger = LoggerFactory.create(LinearFileIndexerImpl::class)
    }

    override suspend fun scanFiles(
        startDirs: List<Path>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        excludeDir: String
    ): List<NamedFile<Path>> {
        logger.info { "[${idxLabel}] Scanning files for indexing..." }
        // The whole traversal flow is collected into a list before filtering. Exclusion is a plain
        // substring test on the full path, so excludeDir "build" also drops
        // "/src/buildTools/A.kt". A file such as ".gitignore", whose name without extension is
        // blank, is skipped.
        return embWorkspaceProvider
            .traverseAllProjectFilesFrom(startDirs)
            .toList()
            .filter { !it.toString().contains(excludeDir) }
            .mapNotNull { path -> if (path.nameWithoutExtension.isNotBlank()) JVMNamedFile(path) else null }
            .toList()
    }
}
