/*
 * Implements `SearchClient` on top of gateway clients that are created once from the same server
 * URL, auth type and HTTP client. Both overridden methods delegate to the experimental search
 * client and return its results unchanged.
 */
package ai.grazie.code.indexing.core.utils

import ai.grazie.api.gateway.client.api.indexing.EmbArkSearchClient
import ai.grazie.api.gateway.client.indexing.ExperimentalSearchAPIClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.model.cloud.AuthType

/**
 * As in `CombinedIndexingClient`, the constructor arguments serve only to build the delegate
 * clients.
 */
internal class CombinedSearchClient(
    serverUrl: String,
    authType: AuthType,
    httpClient: SuspendableHTTPClient
) : SearchClient {
    private val embArkSearchClient: EmbArkSearchClient = GrazieGatewayUtils.createGatewayClient(serverUrl, authType, httpClient).indexing().search()
    /**
     * Creating this eagerly means that any construction error appears when the
     * `CombinedSearchClient` is instantiated.
     */
    private val experimentalSearchClient: ExperimentalSearchAPIClient = GrazieGatewayUtils.createExperimentalIndexingClient(serverUrl, authType, httpClient).search()

    /**
     * Returns the delegate's set unchanged, with no caching, so each call goes to the delegate.
     */
    override suspend fun getIndexDescriptors(): Set<IndexDescriptor> = experimentalSearchClient.getIndexDescriptors()

    /**
     * Forwards the repository string verbatim and keeps the delegate's list order.
     */
    override suspend fun getCompletedSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String
    ): List<SnapshotMetadata> = experimentalSearchClient.getCompletedSnapshots(indexDescriptor, repository)
}
