/*
 * Registers a fixed catalog of built-in MCP server templates. fillAvailableMcpServers opens one
 * change block and calls McpServerTemplate.new for each entry that hardcodedServers builds. Each
 * entry is one of two kinds. A Stdio template starts a local command (npx or uvx), and its
 * arguments or environment may carry user_config placeholders made by userConfigValue. A Remote
 * template gives a URL, a transport and an optional page for creating an auth token.
 */
package com.jetbrains.toolbox.feature.mcp.builtin

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.dxt.DxtStdioServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.platform.fileType.images.assets.FileTypeImageResources
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.internal.image

import fleet.kernel.change

/**
 * Runs from mcpBuiltinModule at startup. Every call creates one template per catalog entry again,
 * and nothing here looks for templates already present under the same id, so the effect of a
 * repeated call is decided by McpServerTemplate.new.
 */
suspend fun fillAvailableMcpServers() {
  // Suspends until the change block finishes. All nine creations are issued inside this single
  // block rather than each in a change of its own.
  change {
    // Templates are created in list order, from the file system entry first to memory last.
    for (server in hardcodedServers()) {
      // The id, info and config of the catalog entry are passed through unchanged.
      McpServerTemplate.new(server.id, server.info, server.config)
    }
  }
}

/**
 * Builds a fresh list of nine entries on each call, calling image(...) again for every icon. Four
 * entries are Stdio (fs, git, sequential-thinking and memory), and five are Remote (github,
 * notion, monday, sentry and youtrack). Placeholders are literal text, not Kotlin interpolation,
 * because the dollar sign is escaped. For example, userConfigValue("roots") yields the string
 * ${user_config.roots}, which becomes the third argument after npx for fs, and
 * userConfigValue("root") becomes the value following --repository for git.
 */
private fun hardcodedServers(): List<BuiltinMcpServerTemplate> {
  // The entries differ in small flags worth keeping straight. git marks its root parameter
  // required, while fs leaves required unset and marks roots not sensitive. memory passes its file
  // through the MEMORY_FILE_PATH environment variable instead of an argument. sequential-thinking
  // takes no user config, and neither it nor memory has an icon. Among remote entries, only github
  // sets checkAuthTokenExpirationDate. github and youtrack use SHTTP and give an authTokenUrl,
  // while notion, monday and sentry use SSE with no token page. monday, sentry and youtrack
  // request SVG icons explicitly.
  return listOf(
    BuiltinMcpServerTemplate(
      id = "fs",
      info = McpServerTemplateInfo(
        displayName = "File System",
        description = "Official file system MCP server reference implementation",
        icon = image(McpBuiltinResources.reader, "folder").image,
        infoUrl = "https://github.com/modelcontextprotocol/servers/tree/main/src/filesystem",
      ),
      config = McpServerTemplateConfig.Stdio(
        userConfig = mapOf(
          "roots" to DxtUserConfigParameter(
            type = DxtUserConfigParameterType.DIRECTORY,
            title = "File System Roots",
            description = "List of roots MCP server is allowed to use",
            defaultValues = emptyList(),
            sensitive = false,
          )
        ),
        serverConfig = DxtStdioServerConfig(
          command = "npx",
          arguments = listOf("-y", "@modelcontextprotocol/server-filesystem", userConfigValue("roots")),
        ),
      )
    ),
    BuiltinMcpServerTemplate(
      id = "git",
      info = McpServerTemplateInfo(
        displayName = "Git",
        description = "Official Git MCP server reference implementation",
        icon = image(FileTypeImageResources.reader, "git").image,
        infoUrl = "https://github.com/modelcontextprotocol/servers/tree/main/src/git",
      ),
      config = McpServerTemplateConfig.Stdio(
        userConfig = mapOf(
          "root" to DxtUserConfigParameter(
            type = DxtUserConfigParameterType.DIRECTORY,
            title = "Git Root",
            required = true,
            defaultValues = emptyList(),
          )
        ),
        serverConfig = DxtStdioServerConfig(
          command = "uvx",
          arguments = listOf("mcp-server-git", "--repository", userConfigValue("root")),
        ),
      )
    ),
    BuiltinMcpServerTemplate(
      id = "github",
      info = McpServerTemplateInfo(
        displayName = "GitHub",
        description = null,
        icon = image(FileTypeImageResources.reader, "github").image,
        infoUrl = "https://github.com/github/github-mcp-server",
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://api.githubcopilot.com/mcp/",
        transport = McpRemoteServerTransport.SHTTP,
        authTokenUrl = "https://github.com/settings/tokens/new?description=JetBrains%20Toolbox%20MCP&scopes=gist,notifications,repo,user,read:gpg_key,read:org&default_expires_at=90",
        checkAuthTokenExpirationDate = true,
      ),
    ),
    BuiltinMcpServerTemplate(
      id = "notion",
      info = McpServerTemplateInfo(
        displayName = "Notion",
        description = null,
        icon = image(McpBuiltinResources.reader, "notion").image,
        infoUrl = "https://developers.notion.com/docs/get-started-with-mcp",
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.notion.com/sse",
        transport = McpRemoteServerTransport.SSE,
        authTokenUrl = null,
        checkAuthTokenExpirationDate = false,
      ),
    ),
    BuiltinMcpServerTemplate(
      id = "monday",
      info = McpServerTemplateInfo(
        displayName = "Monday",
        description = null,
        icon = image(McpBuiltinResources.reader, "monday", ImageType.SVG).image,
        infoUrl = "https://monday.com/w/mcp",
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.monday.com/sse",
        transport = McpRemoteServerTransport.SSE,
        authTokenUrl = null,
        checkAuthTokenExpirationDate = false,
      ),
    ),
    BuiltinMcpServerTemplate(
      id = "sentry",
      info = McpServerTemplateInfo(
        displayName = "Sentry",
        description = null,
        icon = image(McpBuiltinResources.reader, "sentry", ImageType.SVG).image,
        infoUrl = "https://mcp.sentry.dev",
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.sentry.dev/sse",
        transport = McpRemoteServerTransport.SSE,
        authTokenUrl = null,
        checkAuthTokenExpirationDate = false,
      ),
    ),
    BuiltinMcpServerTemplate(
      id = "youtrack",
      info = McpServerTemplateInfo(
        displayName = "YouTrack",
        description = null,
        icon = image(McpBuiltinResources.reader, "youtrack", ImageType.SVG).image,
        infoUrl = "https://youtrack.jetbrains.com/articles/JT-A-961",
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://youtrack.jetbrains.com/mcp",
        transport = McpRemoteServerTransport.SHTTP,
        authTokenUrl = "https://hub.jetbrains.com/users/me?tab=authentication",
        checkAuthTokenExpirationDate = false,
      ),
    ),
    BuiltinMcpServerTemplate(
      id = "sequential-thinking",
      info = McpServerTemplateInfo(
        displayName = "Sequential Thinking",
        description = "An MCP server implementation that provides a tool for dynamic and reflective problem-solving through a structured thinking process.",
        icon = null,
        infoUrl = "https://github.com/modelcontextprotocol/servers/tree/main/src/sequentialthinking",
      ),
      config = McpServerTemplateConfig.Stdio(
        userConfig = emptyMap(),
        serverConfig = DxtStdioServerConfig(
          command = "npx",
          arguments = listOf("-y", "@modelcontextprotocol/server-sequential-thinking"),
        ),
      )
    ),
    BuiltinMcpServerTemplate(
      id = "memory",
      info = McpServerTemplateInfo(
        displayName = "Memory",
        description = "A basic implementation of persistent memory using a local knowledge graph. This lets agents remember information about the user across chats.",
        icon = null,
        infoUrl = "https://github.com/modelcontextprotocol/servers/tree/main/src/memory",
      ),
      config = McpServerTemplateConfig.Stdio(
        userConfig = mapOf(
          "memory_file" to DxtUserConfigParameter(
            type = DxtUserConfigParameterType.FILE,
            title = "Memory File",
            description = "Path to the memory storage JSON file (default: memory.json in the server directory)",
            defaultValues = emptyList(),
          )
        ),
        serverConfig = DxtStdioServerConfig(
          command = "npx",
          arguments = listOf("-y", "@modelcontextprotocol/server-memory"),
          env = mapOf("MEMORY_FILE_PATH" to userConfigValue("memory_file")),
        ),
      )
    ),
  )
}

// placeholder resolved from the user's config at server start
private fun userConfigValue(key: String) = "\${user_config.$key}"
