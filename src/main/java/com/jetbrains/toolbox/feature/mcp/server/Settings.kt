package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.settings.SelfSettings

/**
 * The built-in MCP server runs while the internal "MCP hub" setting is on.
 */
internal val SelfSettings.mcpServerEnabled: Boolean
  get() = internal.mcpHub
