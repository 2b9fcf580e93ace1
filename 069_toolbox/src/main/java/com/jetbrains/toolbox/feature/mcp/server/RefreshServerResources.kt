/*
 * Refreshes resources by delegating to updateServerResources for the server entity.
 */
package com.jetbrains.toolbox.feature.mcp.server

private suspend fun refreshServerResources(serverEntity: McpServer) = updateServerResources(serverEntity)
