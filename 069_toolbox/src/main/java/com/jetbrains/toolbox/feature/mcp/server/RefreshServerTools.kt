/*
 * Refreshes tools by delegating to updateServerTools for the server entity.
 */
package com.jetbrains.toolbox.feature.mcp.server

private suspend fun refreshServerTools(serverEntity: McpServer) = updateServerTools(serverEntity)
