/*
 * Suspending step that delegates to notifyToolChanges and returns its result unchanged.
 */
package com.jetbrains.toolbox.feature.mcp.server

internal suspend fun notifyToolChangesStep(serverSession: McpServerSession) = notifyToolChanges(serverSession)
