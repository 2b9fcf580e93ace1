/*
 * Builds the two kinds of clients used by the combined search and indexing clients, passing the
 * caller's server URL, HTTP client and auth type straight to each constructor.
 */
package ai.grazie.code.indexing.core.utils

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.api.gateway.client.indexing.CoreExperimentalIndexingClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.cloud.AuthType

internal object GrazieGatewayUtils {
    fun createGatewayClient(
        serverUrl: String,
        authType: AuthType,
        httpClient: SuspendableHTTPClient
    ): ai.grazie.api.gateway.client.SuspendableAPIGatewayClient = SuspendableAPIGatewayClient(
        serverUrl = serverUrl,
        client = httpClient,
        authType = authType
    )

    /**
     * Each call constructs a new instance, so invoking it twice yields two separate clients.
     */
    fun createExperimentalIndexingClient(
        serverUrl: String,
        authType: AuthType,
        httpClient: SuspendableHTTPClient
    ): CoreExperimentalIndexingClient = CoreExperimentalIndexingClient(
        serverUrl = serverUrl,
        client = httpClient,
        authType = authType
    )
}
