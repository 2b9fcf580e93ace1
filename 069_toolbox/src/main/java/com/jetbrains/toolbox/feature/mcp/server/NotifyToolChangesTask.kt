/*
 * Suspends while notifyToolChanges runs for the given server entity.
 */
package com.jetbrains.toolbox.feature.mcp.server

private suspend fun notifyToolChangesTask(serverEntity: McpServer) = notifyToolChanges(serverEntity)
