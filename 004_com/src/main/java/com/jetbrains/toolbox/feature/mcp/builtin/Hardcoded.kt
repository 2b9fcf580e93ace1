/*
 * Builds a fixed list of built-in MCP server templates and writes each one as a McpServerTemplate
 * inside a single change block. Every entry pairs display info (name, description, optional icon,
 * documentation link) with either a Stdio config, which names a local command, its args and env,
 * or a Remote config, which names a URL, a transport of SSE or SHTTP, and token settings. Stdio
 * entries declare user options keyed by name, and their args or env point back at those keys
 * through userConfigValue placeholders. Only fillAvailableMcpServers is public; it builds the list
 * and then creates one template per entry, in list order.
 */
package com.jetbrains.toolbox.feature.mcp.builtin

import com.jetbrains.rhizomedb.ChangeScope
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
 * Returns nothing and suspends until the change block completes; each run creates 15 templates,
 * one per entry in hardcodedServers. Nothing here checks whether a template with the same id
 * already exists, so a second call issues McpServerTemplate.new again for every id, and what that
 * does depends on McpServerTemplate.new.
 */
public suspend fun fillAvailableMcpServers() {
  // The whole list is built inside this block before forEach starts, because listOf evaluates all
  // its arguments first. If an icon lookup throws while the list is being built, the block exits
  // before any McpServerTemplate.new call from this run.
  change {
    // The list is rebuilt and every icon is loaded again each time hardcodedServers runs, because
    // Each icon image is made while the entries are constructed. Templates are created in list order.
    // Each id is passed to McpServerTemplate.new exactly as written, such as "fs" or
    // "sequential-thinking".
    hardcodedServers().forEach { server ->
      McpServerTemplate.new(id = server.id, info = server.info, config = server.config)
    }
  }
}

// Placeholder that is substituted with the user-configured value for the given key.
private fun userConfigValue(key: String): String = "\${user_config.$key}"

/**
 * Each Stdio entry's placeholder keys must match the keys of its options map, so the placeholder
 * can be filled from that option. For example, userConfigValue("roots") yields
 * "${user_config.roots}", so the "fs" args are "-y", the server package and
 * "${user_config.roots}", which lines up with the "roots" option. "git" passes its "root" option
 * after "--repository" in the same way. "memory" places its placeholder in the MEMORY_FILE_PATH
 * env entry rather than in args. "sequential-thinking" has an empty options map and uses no
 * placeholder. Remote entries set tokenIsRequired = true only where an autoCreatedTokenUrl is also
 * given. The last four Remote entries omit both token arguments and use the constructor defaults.
 * Icons come from two resource readers, some loaded as SVG, and three entries have a null icon.
 */
private fun hardcodedServers(): List<BuiltinMcpServerTemplate> = listOf(
  BuiltinMcpServerTemplate(
    id = "fs",
    info = McpServerTemplateInfo(
      name = "File System",
      description = "Secure file operations with configurable access controls.",
      icon = McpBuiltinResources.reader.image("folder").image,
      documentationLink = "https://github.com/modelcontextprotocol/servers/tree/main/src/filesystem",
    ),
    config = McpServerTemplateConfig.Stdio(
      options = mapOf(
        "roots" to DxtUserConfigParameter(
          type = DxtUserConfigParameterType.DIRECTORY,
          title = "File System Roots",
          description = "List of roots MCP server is allowed to use",
          default = emptyList(),
          multiple = true,
        ),
      ),
      dxtConfig = DxtStdioServerConfig(
        command = "npx",
        args = listOf(
          "-y",
          "@modelcontextprotocol/server-filesystem",
          userConfigValue("roots"),
        ),
      ),
    )
  ),
  BuiltinMcpServerTemplate(
    id = "git",
    info = McpServerTemplateInfo(
      name = "Git",
      description = "Provides tools to read, search, and manipulate Git repositories.",
      icon = FileTypeImageResources.reader.image("git").image,
      documentationLink = "https://github.com/modelcontextprotocol/servers/tree/main/src/git",
    ),
    config = McpServerTemplateConfig.Stdio(
      options = mapOf(
        "root" to DxtUserConfigParameter(
          type = DxtUserConfigParameterType.DIRECTORY,
          title = "Git Root",
          required = true,
          default = emptyList(),
        ),
      ),
      dxtConfig = DxtStdioServerConfig(
        command = "uvx",
        args = listOf(
          "mcp-server-git",
          "--repository",
          userConfigValue("root"),
        ),
      ),
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "github",
    info = McpServerTemplateInfo(
      name = "GitHub",
      description = "Connects AI tools directly to GitHub's platform to read repositories and code files, manage issues and PRs, analyze code, and automate workflows.",
      icon = FileTypeImageResources.reader.image("github").image,
      documentationLink = "https://github.com/github/github-mcp-server",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://api.githubcopilot.com/mcp/",
      transport = McpRemoteServerTransport.SHTTP,
      autoCreatedTokenUrl = "https://github.com/settings/tokens/new?description=JetBrains%20Toolbox%20MCP&scopes=gist,notifications,repo,user,read:gpg_key,read:org&default_expires_at=90",
      tokenIsRequired = true,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "notion",
    info = McpServerTemplateInfo(
      name = "Notion",
      description = "Lets AI tools query and edit Notion pages, databases, and content blocks inside a workspace.",
      icon = McpBuiltinResources.reader.image("notion").image,
      documentationLink = "https://developers.notion.com/docs/get-started-with-mcp",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.notion.com/sse",
      transport = McpRemoteServerTransport.SSE,
      autoCreatedTokenUrl = null,
      tokenIsRequired = false,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "monday",
    info = McpServerTemplateInfo(
      name = "Monday",
      description = "Exposes Monday boards, items, and updates, enabling AI-driven task and project automation.",
      icon = McpBuiltinResources.reader.image("monday", ImageType.SVG).image,
      documentationLink = "https://monday.com/w/mcp",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.monday.com/sse",
      transport = McpRemoteServerTransport.SSE,
      autoCreatedTokenUrl = null,
      tokenIsRequired = false,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "sentry",
    info = McpServerTemplateInfo(
      name = "Sentry",
      description = "Surfaces Sentry issues, errors, and performance data to help identify and resolve problems.",
      icon = McpBuiltinResources.reader.image("sentry", ImageType.SVG).image,
      documentationLink = "https://mcp.sentry.dev",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.sentry.dev/sse",
      transport = McpRemoteServerTransport.SSE,
      autoCreatedTokenUrl = null,
      tokenIsRequired = false,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "youtrack",
    info = McpServerTemplateInfo(
      name = "YouTrack",
      description = "Integrates YouTrack projects and issues for query and update through MCP.",
      icon = McpBuiltinResources.reader.image("youtrack", ImageType.SVG).image,
      documentationLink = "https://youtrack.jetbrains.com/articles/JT-A-961",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://youtrack.jetbrains.com/mcp",
      transport = McpRemoteServerTransport.SHTTP,
      autoCreatedTokenUrl = "https://hub.jetbrains.com/users/me?tab=authentication",
      tokenIsRequired = true,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "sequential-thinking",
    info = McpServerTemplateInfo(
      name = "Sequential Thinking",
      description = "Provides a tool for dynamic and reflective problem-solving through a structured thinking process.",
      icon = null,
      documentationLink = "https://github.com/modelcontextprotocol/servers/tree/main/src/sequentialthinking",
    ),
    config = McpServerTemplateConfig.Stdio(
      options = mapOf(),
      dxtConfig = DxtStdioServerConfig(
        command = "npx",
        args = listOf(
          "-y",
          "@modelcontextprotocol/server-sequential-thinking",
        ),
      ),
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "memory",
    info = McpServerTemplateInfo(
      name = "Memory",
      description = "Stores and retrieves persistent conversational memory across chats using a local graph.",
      icon = null,
      documentationLink = "https://github.com/modelcontextprotocol/servers/tree/main/src/memory",
    ),
    config = McpServerTemplateConfig.Stdio(
      options = mapOf(
        "memory_file" to DxtUserConfigParameter(
          type = DxtUserConfigParameterType.FILE,
          title = "Memory File",
          description = "Path to the memory storage JSON file (default: memory.json in the server directory)",
          default = emptyList(),
        ),
      ),
      dxtConfig = DxtStdioServerConfig(
        command = "npx",
        args = listOf(
          "-y",
          "@modelcontextprotocol/server-memory",
        ),
        env = mapOf(
          "MEMORY_FILE_PATH" to userConfigValue("memory_file"),
        ),
      ),
    )
  ),
  BuiltinMcpServerTemplate(
    id = "vercel",
    info = McpServerTemplateInfo(
      name = "Vercel",
      description = "Provides tools for searching Vercel docs and managing deployments, projects, and resources.",
      icon = McpBuiltinResources.reader.image("vercel").image,
      documentationLink = "https://vercel.com/docs/mcp/vercel-mcp",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.vercel.com",
      transport = McpRemoteServerTransport.SHTTP,
      autoCreatedTokenUrl = null,
      tokenIsRequired = false,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "deepwiki",
    info = McpServerTemplateInfo(
      name = "DeepWiki",
      description = "Provides access to DeepWiki’s public repository documentation and search capabilities (Ask Devin).",
      icon = McpBuiltinResources.reader.image("deepwiki").image,
      documentationLink = "https://docs.devin.ai/work-with-devin/deepwiki-mcp",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.deepwiki.com/mcp",
      transport = McpRemoteServerTransport.SHTTP,
      disableOAuth = true,
      false,
      autoCreatedTokenUrl = null,
      tokenIsRequired = false,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "asana",
    info = McpServerTemplateInfo(
      name = "Asana",
      description = "Access the Asana Work Graph from beyond the Asana platform.",
      icon = McpBuiltinResources.reader.image("asana").image,
      documentationLink = "https://developers.asana.com/docs/using-asanas-mcp-server",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.asana.com/sse",
      transport = McpRemoteServerTransport.SSE,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "rovo",
    info = McpServerTemplateInfo(
      name = "Atlassian Rovo",
      description = "The Atlassian Rovo MCP Server enables external tools to interact with Jira, Compass, and Confluence data in real-time.",
      icon = McpBuiltinResources.reader.image("rovo").image,
      documentationLink = "https://support.atlassian.com/atlassian-rovo-mcp-server/docs/getting-started-with-the-atlassian-remote-mcp-server",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.atlassian.com/v1/sse",
      transport = McpRemoteServerTransport.SSE,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "linear",
    info = McpServerTemplateInfo(
      name = "Linear",
      description = "Linear streamlines work across the entire development cycle, from roadmap to release.",
      icon = McpBuiltinResources.reader.image("linear").image,
      documentationLink = "https://linear.app/docs/mcp",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.linear.app/sse",
      transport = McpRemoteServerTransport.SSE,
    ),
  ),
  BuiltinMcpServerTemplate(
    id = "figma",
    info = McpServerTemplateInfo(
      name = "Figma (stub)",
      description = null,
      icon = null,
      documentationLink = "https://help.figma.com/hc/en-us/articles/32132100833559-Guide-to-the-Figma-MCP-server",
    ),
    config = McpServerTemplateConfig.Remote(
      url = "https://mcp.figma.com/mcp",
      transport = McpRemoteServerTransport.SHTTP,
    ),
  ),
)
