package com.jetbrains.toolbox.feature.mcp.builtin

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo

/** Bundled Toolbox MCP server template. */
internal class BuiltinMcpServerTemplate(
  val id: String,
  val info: McpServerTemplateInfo,
  val config: McpServerTemplateConfig,
)
