/*
 * Implements IndexingClient by delegating every call to the index builder of a single experimental
 * indexing client, created once at construction.
 */
package ai.grazie.code.indexing.core.utils

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.code.indexing.model.client.IndexingClient

internal class CombinedIndexingClient(
    serverUrl: String,
    authType: AuthType,
    httpClient: SuspendableHTTPClient
) : IndexingClient by GrazieGatewayUtils.createExperimentalIndexingClient(
    serverUrl = serverUrl,
    authType = authType,
    httpClient = httpClient
).buildIndex()
