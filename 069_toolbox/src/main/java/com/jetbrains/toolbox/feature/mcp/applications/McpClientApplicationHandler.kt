/*
 * Contract for handlers that Koin resolves by the application's handlerId when a configuration
 * request is processed.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.toolbox.platform.image.internal.Image

interface McpClientApplicationHandler {
  suspend fun detectApplications()

  fun name(application: McpClientApplication): String
  fun image(application: McpClientApplication): Image?

  suspend fun configure(application: McpClientApplication)
}
