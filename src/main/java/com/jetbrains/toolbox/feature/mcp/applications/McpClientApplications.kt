package com.jetbrains.toolbox.feature.mcp.applications

import kotlinx.coroutines.Job

/**
 * The AI client applications on this machine (Claude Desktop and the like) that may use the
 * built-in MCP server.
 */
interface McpClientApplications {
  /** Looks for the applications again, with every handler; the job ends when all have looked. */
  fun scheduleDetection(): Job
}
