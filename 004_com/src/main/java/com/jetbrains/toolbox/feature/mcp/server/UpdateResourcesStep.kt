/*
 * Suspending step that delegates to updateServerResources and returns its result unchanged.
 */
package com.jetbrains.toolbox.feature.mcp.server

internal suspend fun updateResourcesStep(serverSession: McpServerSession) = updateServerResources(serverSession)
