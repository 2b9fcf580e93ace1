package com.jetbrains.toolbox.feature.mcp.ui.components

/** The kind of custom MCP server the "Add custom server" dialog creates. */
enum class ServerMode {
    Local,
    Remote,
}
