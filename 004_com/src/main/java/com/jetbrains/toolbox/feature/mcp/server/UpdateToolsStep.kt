/*
 * Suspending step that delegates to updateServerTools and returns its result unchanged.
 */
package com.jetbrains.toolbox.feature.mcp.server

internal suspend fun updateToolsStep(serverSession: McpServerSession) = updateServerTools(serverSession)
