/*
 * Delegates to notifyResourceChanges, called by its fully qualified name, for the server entity.
 */
package com.jetbrains.toolbox.feature.mcp.server

private suspend fun notifyResourceChangesTask(serverEntity: McpServer) = com.jetbrains.toolbox.feature.mcp.server.notifyResourceChanges(serverEntity)
