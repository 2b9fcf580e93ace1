package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.RequestResult
import io.modelcontextprotocol.kotlin.sdk.Resource

class McpClientResource internal constructor(
    private val client: McpClient,
    val resource: Resource,
) {
    /**
     * The request's uri is replaced with this resource's uri, so a read always targets the wrapped
     * resource.
     */
    suspend fun readResource(request: ReadResourceRequest): RequestResult = client.client.readResource(
        request.copy(uri = resource.uri),
        null
    )
}
