package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.index.ChunkMetadataProvider
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.provider.IndexingStats
import java.nio.file.Path

/**
 * File indexing client factory
 */
object InternalFileIndexingClientFactory {
    /**
     * Create index client
     * Parameters:
     * - indexDescriptor - index descriptor (see [IndexDescriptor])
     * - fileSystemProvider - file system provider (see [EmbFileSystemProvider])
     * - documentProvider - document provider (see [EmbDocumentProvider])
     * - languageProvider - language detector (see [EmbLanguageProvider])
     * - indexableEntityProviderFactories - chunking strategies (see [IndexableEntityProviderFactory])
     * - indexingStats - optional indexing stats processor
     * - indexingClient - indexing client
     * - searchClient - search client
     * - optimizationMode - the chunks optimization strategy (see [OptimizationMode])
     * - readFromGitRevision - whether to read the file state from revision if missing in user file system
     * - indexableFileProvider - filter for the non-supported files ([IndexableFileProvider])
     * - metaProvider - custom chunk metadata provider ([ChunkMetadataProvider])
     * - indexJobParams - index job parameters ([IndexJobParams])
     *
     */
    fun createIndexingClient(
        indexDescriptor: IndexDescriptor,
        // See [EmbFileSystemProvider].
        fileSystemProvider: EmbFileSystemProvider<Path>,
        // See [EmbDocumentProvider].
        documentProvider: EmbDocumentProvider<Path, Path>,
        // See [EmbLanguageProvider]
        languageProvider: EmbLanguageProvider<Path>,
        // List of the supported chunking strategies.
        indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>>,
        // Optional stats provider
        indexingStats: IndexingStats?,
        indexingClient: IndexingClient,
        searchClient: SearchClient,
        // See [OptimizationMode].
        optimizationMode: OptimizationMode,
        readFromGitRevision: Boolean,
        // Filter for the non-supported files, optional
        indexableFileProvider: IndexableFileProvider<Path> = IndexableFileProviderImpl,
        // Optional chunk metadata provider
        metaProvider: ChunkMetadataProvider? = null,
        // Optional indexing job details.
        indexJobParams: IndexJobParams? = null,
    ): InternalFileIndexingClient<Path> {
        // Each call builds a new client. Nothing is cached or validated here, and every argument
        // is handed over unchanged. Named arguments make the differing order harmless
        // (optimizationMode is passed last here), so keep them named when adding parameters.
        // Omitted optional arguments reach the client as IndexableFileProviderImpl, a null
        // metaProvider and null indexJobParams. The readFromGitRevision given here is a
        // construction-time value, separate from the per-call flag of the same name on
        // indexProject. The returned client binds the interface's Path type parameter to
        // java.nio.file.Path, so callers must pass java.nio.file.Path project directories and
        // providers.
        return DefaultInternalFileIndexingClient(
            indexingClient = indexingClient,
            searchClient = searchClient,
            indexDescriptor = indexDescriptor,
            fileSystemProvider = fileSystemProvider,
            documentProvider = documentProvider,
            languageProvider = languageProvider,
            indexableEntityProviderFactories = indexableEntityProviderFactories,
            indexingStats = indexingStats,
            readFromGitRevision = readFromGitRevision,
            indexableFileProvider = indexableFileProvider,
            metaProvider = metaProvider,
            indexJobParams = indexJobParams,
            optimizationMode = optimizationMode,
        )
    }
}
