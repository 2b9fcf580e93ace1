/*
 * Suspending step that delegates to notifyResourceChanges and returns its result unchanged.
 */
package com.jetbrains.toolbox.feature.mcp.server

internal suspend fun notifyResourceChangesStep(serverSession: McpServerSession) = notifyResourceChanges(serverSession)
