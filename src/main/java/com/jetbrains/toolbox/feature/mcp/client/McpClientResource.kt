/*
 * Binds one Resource to the McpClient that listed it and forwards read requests through that
 * client's SDK Client.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult
import io.modelcontextprotocol.kotlin.sdk.types.Resource

class McpClientResource internal constructor(
    private val client: McpClient,
    val resource: Resource,
) {
    /**
     * The request's uri is replaced with this resource's uri, so any uri the caller supplied is
     * ignored while other params are kept.
     */
    suspend fun readResource(request: ReadResourceRequest): RequestResult = client.client.readResource(
        request.copy(params = request.params.copy(uri = resource.uri))
    )
}
