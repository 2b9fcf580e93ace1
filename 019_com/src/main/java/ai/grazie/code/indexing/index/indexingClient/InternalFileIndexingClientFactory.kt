/*
 * Builds the per-file indexing client for an index, choosing the implementation from the client
 * type that the descriptor's scope maps to. Callers pass one superset of collaborators, and each
 * branch hands on only the ones its client takes. The gateway client, providers factory, metadata
 * provider, job params and unfurl configuration therefore matter only for some types. The Raptor
 * branch checks its extra dependencies before it constructs anything; the other branches pass them
 * on as given.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.core.IndexingClientType
import ai.grazie.code.indexing.core.utils.toClientType
import ai.grazie.code.indexing.index.ChunkMetadataProvider
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.index.raptor.RaptorInternalFileIndexingClient
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.provider.AiProvidersFactory
import ai.grazie.code.indexing.provider.IndexingStats
import java.nio.file.Path

object InternalFileIndexingClientFactory {

    /**
     * The result depends only on indexDescriptor.scope. The defaulted parameters let default-path
     * callers leave out dependencies that only the other clients use.
     */
    fun createIndexingClient(
        indexDescriptor: IndexDescriptor,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, Path>,
        languageProvider: EmbLanguageProvider<Path>,
        indexableElementProviderFactories: List<IndexableElementProviderFactory>,
        indexingStats: IndexingStats?,
        indexingClient: IndexingClient,
        searchClient: SearchClient,
        apiGatewayClient: SuspendableAPIGatewayClient?,
        optimizationMode: OptimizationMode,
        indexableFileProvider: IndexableFileProvider<Path> = IndexableFileProviderImpl,
        grazieProviders: AiProvidersFactory? = null,
        metaProvider: ChunkMetadataProvider? = null,
        indexJobParams: IndexJobParams? = null,
        unfurlConfig: UnfurlConfiguration? = null
    ): InternalFileIndexingClient<Path> = when (indexDescriptor.scope.toClientType()) {
        // Receives the search client, stats, file provider, chunk metadata provider, job params
        // and optimization mode, but not the gateway client, providers factory or unfurl
        // configuration.
        IndexingClientType.DefaultClientType -> DefaultInternalFileIndexingClient(
            indexJobParams = indexJobParams,
            indexingClient = indexingClient,
            searchClient = searchClient,
            indexDescriptor = indexDescriptor,
            fileSystemProvider = fileSystemProvider,
            documentProvider = documentProvider,
            languageProvider = languageProvider,
            indexableElementProviderFactories = indexableElementProviderFactories,
            indexingStats = indexingStats,
            indexableFileProvider = indexableFileProvider,
            chunkMetaProvider = metaProvider,
            optimizationMode = optimizationMode,
        )

        IndexingClientType.RaptorClientType -> {
            // Throws IllegalArgumentException with this message when no gateway client is given;
            // after this line the parameter is smart-cast to non-null.
            requireNotNull(apiGatewayClient) { "Raptor client requires instance of SuspendableAPIGatewayClient" }
            // grazieProviders is force-unwrapped, so a null providers factory throws
            // NullPointerException here.
            RaptorInternalFileIndexingClient(
                indexingClient = indexingClient,
                gatewayClient = apiGatewayClient,
                providers = grazieProviders!!,
                indexDescriptor = indexDescriptor,
                fileSystemProvider = fileSystemProvider,
                documentProvider = documentProvider,
                languageProvider = languageProvider,
                indexableElementProviderFactories = indexableElementProviderFactories
            )
        }

        // Arguments are positional, so their order must match the constructor; the gateway client
        // is passed through as possibly null.
        IndexingClientType.CommitClientType -> CommitInternalFileIndexingClient(
            indexingClient, searchClient, indexDescriptor, apiGatewayClient, fileSystemProvider, documentProvider, unfurlConfig
        )
    }
}
