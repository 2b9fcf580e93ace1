/*
 * Sets up the Claude desktop client to use the built-in MCP server. configure reads the JSON
 * config under configHome, issues a new access token, swaps the application's stored auth entity
 * for a persistent one holding that token, then merges a stdio server entry under "mcpServers" and
 * writes the file back. The auth entity is stored before the file is written. The base class gets
 * the file system and the class reference, while configPath, name and serverEntry supply the
 * Claude-specific values.
 */
package com.jetbrains.toolbox.feature.mcp.applications.claude

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.buildUpdatedConfig
import com.jetbrains.toolbox.feature.mcp.applications.readExistingConfig
import com.jetbrains.toolbox.feature.mcp.applications.stdioServerEntry
import com.jetbrains.toolbox.feature.mcp.applications.writeConfig
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.integration.OSIntegrationManager
import fleet.kernel.change
import kotlinx.serialization.json.JsonObject
import okio.FileSystem
import okio.Path

class ClaudeDesktopApplicationHandler(
  private val paths: WellKnownPaths,
  private val fileSystem: FileSystem,
  private val osIntegrationManager: OSIntegrationManager,
) : ClaudeApplicationHandler(fileSystem, ClaudeDesktopApplicationHandler::class) {
  override fun configPath(): Path = paths.claudeConfigPath
  override fun name(application: McpClientApplication): String = "Claude"
  override fun serverEntry(accessToken: String): JsonObject = osIntegrationManager.stdioServerEntry(accessToken)

  override suspend fun configure(application: McpClientApplication) {
    val configPath = paths.claudeConfigPath
    // The config is read before the auth change, so an exception from the read leaves the stored
    // auth untouched.
    val existingConfig = fileSystem.readExistingConfig(configPath)

    val accessToken = BuiltinMcpServerAuth.newAccessToken()
    // Replace any previously stored auth entity with a fresh one for the new token
    change {
      // Deleting first keeps a single auth entity attached to the application. A null auth skips
      // the delete.
      application.auth?.let { delete(it) }
      application.setAuth(
        BuiltinMcpServerAuth.newPersistent(clientName = name(application), accessToken = accessToken))
    }

    // The token here is the same one just stored in the auth entity, so the client's token matches
    // what was persisted.
    val serverEntry = osIntegrationManager.stdioServerEntry(accessToken)
    val mergedConfig = buildUpdatedConfig(existingConfig, "mcpServers", serverEntry)

    fileSystem.writeConfig(configPath, mergedConfig)
  }

  companion object {
    /**
     * Extension on WellKnownPaths that resolves "Claude/claude_desktop_config.json" against
     * configHome.
     */
    val WellKnownPaths.claudeConfigPath: Path
      get() = configHome.resolve("Claude/claude_desktop_config.json")
  }
}
