/*
 * Serves SearchClient queries by routing each one to one of two clients built from the same server
 * URL, auth type and HTTP client. Index availability for a repository goes through the gateway
 * client's indexing search API. Index descriptors and completed snapshots go through the
 * experimental indexing client's search API. Both clients are created once at construction and
 * kept for the life of the instance.
 */
package ai.grazie.code.indexing.core.utils

import ai.grazie.api.gateway.client.api.indexing.EmbArkSearchClient
import ai.grazie.api.gateway.client.indexing.ExperimentalSearchAPIClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.model.cloud.AuthType

internal class CombinedSearchClient(
    serverUrl: String,
    authType: AuthType,
    httpClient: SuspendableHTTPClient
) : SearchClient {
    private val embArkSearchClient: EmbArkSearchClient =
        GrazieGatewayUtils.createGatewayClient(serverUrl, authType, httpClient).indexing().search()

    private val experimentalSearchClient: ExperimentalSearchAPIClient =
        GrazieGatewayUtils.createExperimentalIndexingClient(serverUrl, authType, httpClient).search()

    /**
     * Only this query uses the gateway client; the other two use the experimental one.
     */
    override suspend fun getIndices(repository: String, indexAlias: IndexAlias?): List<IndexAvailability> =
        embArkSearchClient.getIndices(repository, indexAlias)

    override suspend fun getIndexDescriptors(indexAlias: IndexAlias?, maxVersion: Int?): Set<IndexDescriptor> =
        experimentalSearchClient.getIndexDescriptors(indexAlias, maxVersion)

    override suspend fun getCompletedSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String
    ): List<SnapshotMetadata> =
        experimentalSearchClient.getCompletedSnapshots(indexDescriptor, repository)
}
