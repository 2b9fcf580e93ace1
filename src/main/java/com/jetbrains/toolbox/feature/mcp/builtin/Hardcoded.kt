/*
 * Seeds the store of MCP server templates with a fixed, bundled catalogue. fillAvailableMcpServers
 * is the single entry point: inside one change block it asks hardcodedServers for the list and
 * hands each entry's id, info and config to McpServerTemplate.new, in list order. hardcodedServers
 * builds a fresh list on every call and keeps no state between calls. For the local Stdio entries,
 * userConfigValue turns a parameter key into the placeholder text placed in args or env, which
 * ties those strings to the keys declared in each template's parameters map. Being suspend, the
 * fill has to run from a coroutine, which Module.kt provides by launching it from a worker.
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
 * Writes one template per bundled entry, 15 with the current list, and returns once the change
 * block returns. Nothing here looks up templates that already exist, so every call issues a full
 * round of new(...) calls, one per list entry, whatever was created before.
 */
internal suspend fun fillAvailableMcpServers() {
  // The whole loop sits in a single change block, so the list is built and every new(...) call is
  // made within that one block rather than in one block per template.
  change {
    // hardcodedServers() is evaluated here, inside the block, so the icon images it requests from
    // McpBuiltinResources and FileTypeImageResources are fetched while the block runs. Kotlin
    // evaluates every listOf argument before the loop begins, so an exception while building any
    // entry means no new(...) call is made for any template.
    for (server in hardcodedServers()) {
      // id, info and config are passed on unchanged, and BuiltinMcpServerTemplate serves only to
      // carry them from the list to this call. The id given here is each entry's own id, so the
      // distinct-id rule stated on the list applies to the values reaching new(...).
      McpServerTemplate.new(
        id = server.id,
        info = server.info,
        config = server.config,
      )
    }
  }
}

/**
 * Bundled templates, either Stdio (a local command with args and env) or Remote (a URL with an SSE
 * or SHTTP transport). The ids in this list are all distinct. Every userConfigValue key used in
 * args or env (roots, root, memory_file) is also a key in the same template's parameters map,
 * so renaming one means renaming the other. The -y passed to npx lets npm install the package
 * without a confirmation prompt. uvx runs the Python package mcp-server-git without a separate
 * install step. Remote entries that leave out patUrl,
 * xGateProxy, supportsUnsecured or supportsAuthorization get the
 * constructor defaults of McpServerTemplateConfig.Remote. Icons come either from
 * McpBuiltinResources (the mcp-builtin/ folder) or from FileTypeImageResources. Calls without
 * type use the default type of image(), which is why monday, sentry and youtrack name SVG
 * explicitly. A null icon leaves the template without one.
 */
private fun hardcodedServers(): List<BuiltinMcpServerTemplate> =
  listOf(
    BuiltinMcpServerTemplate(
      id = "fs",
      info = McpServerTemplateInfo(
        title = "File System",
        description = "Secure file operations with configurable access controls.",
        image = McpBuiltinResources.reader.image("folder").image,
        homepage = "https://github.com/modelcontextprotocol/servers/tree/main/src/filesystem"
      ),
      config = McpServerTemplateConfig.Stdio(
        parameters = mapOf(
          "roots" to DxtUserConfigParameter(
            type = DxtUserConfigParameterType.DIRECTORY,
            title = "File System Roots",
            description = "List of roots MCP server is allowed to use",
            default = emptyList(),
            multiple = true
          )
        ),
        config = DxtStdioServerConfig(
          command = "npx",
          args = listOf(
            "-y",
            "@modelcontextprotocol/server-filesystem",
            userConfigValue("roots")
          )
        )
      )
    ),
    BuiltinMcpServerTemplate(
      id = "git",
      info = McpServerTemplateInfo(
        title = "Git",
        description = "Provides tools to read, search, and manipulate Git repositories.",
        image = FileTypeImageResources.reader.image("git").image,
        homepage = "https://github.com/modelcontextprotocol/servers/tree/main/src/git"
      ),
      config = McpServerTemplateConfig.Stdio(
        parameters = mapOf(
          "root" to DxtUserConfigParameter(
            type = DxtUserConfigParameterType.DIRECTORY,
            title = "Git Root",
            required = true,
            default = emptyList()
          )
        ),
        config = DxtStdioServerConfig(
          command = "uvx",
          args = listOf(
            "mcp-server-git",
            "--repository",
            userConfigValue("root")
          )
        )
      )
    ),
    BuiltinMcpServerTemplate(
      id = "github",
      info = McpServerTemplateInfo(
        title = "GitHub",
        description = "Connects AI tools directly to GitHub's platform to read repositories and code files, manage issues and PRs, analyze code, and automate workflows.",
        image = FileTypeImageResources.reader.image("github").image,
        homepage = "https://github.com/github/github-mcp-server"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://api.githubcopilot.com/mcp/",
        transport = McpRemoteServerTransport.SHTTP,
        patUrl = "https://github.com/settings/tokens/new?description=JetBrains%20Toolbox%20MCP&scopes=gist,notifications,repo,user,read:gpg_key,read:org&default_expires_at=90",
        xGateProxy = true
      )
    ),
    BuiltinMcpServerTemplate(
      id = "notion",
      info = McpServerTemplateInfo(
        title = "Notion",
        description = "Lets AI tools query and edit Notion pages, databases, and content blocks inside a workspace.",
        image = McpBuiltinResources.reader.image("notion").image,
        homepage = "https://developers.notion.com/docs/get-started-with-mcp"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.notion.com/sse",
        transport = McpRemoteServerTransport.SSE,
        patUrl = null,
        xGateProxy = false
      )
    ),
    BuiltinMcpServerTemplate(
      id = "monday",
      info = McpServerTemplateInfo(
        title = "Monday",
        description = "Exposes Monday boards, items, and updates, enabling AI-driven task and project automation.",
        image = McpBuiltinResources.reader.image("monday", type = ImageType.SVG).image,
        homepage = "https://monday.com/w/mcp"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.monday.com/sse",
        transport = McpRemoteServerTransport.SSE,
        patUrl = null,
        xGateProxy = false
      )
    ),
    BuiltinMcpServerTemplate(
      id = "sentry",
      info = McpServerTemplateInfo(
        title = "Sentry",
        description = "Surfaces Sentry issues, errors, and performance data to help identify and resolve problems.",
        image = McpBuiltinResources.reader.image("sentry", type = ImageType.SVG).image,
        homepage = "https://mcp.sentry.dev"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.sentry.dev/sse",
        transport = McpRemoteServerTransport.SSE,
        patUrl = null,
        xGateProxy = false
      )
    ),
    BuiltinMcpServerTemplate(
      id = "youtrack",
      info = McpServerTemplateInfo(
        title = "YouTrack",
        description = "Integrates YouTrack projects and issues for query and update through MCP.",
        image = McpBuiltinResources.reader.image("youtrack", type = ImageType.SVG).image,
        homepage = "https://youtrack.jetbrains.com/articles/JT-A-961"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://youtrack.jetbrains.com/mcp",
        transport = McpRemoteServerTransport.SHTTP,
        patUrl = "https://hub.jetbrains.com/users/me?tab=authentication",
        xGateProxy = true
      )
    ),
    BuiltinMcpServerTemplate(
      id = "sequential-thinking",
      info = McpServerTemplateInfo(
        title = "Sequential Thinking",
        description = "Provides a tool for dynamic and reflective problem-solving through a structured thinking process.",
        image = null,
        homepage = "https://github.com/modelcontextprotocol/servers/tree/main/src/sequentialthinking"
      ),
      config = McpServerTemplateConfig.Stdio(
        parameters = emptyMap(),
        config = DxtStdioServerConfig(
          command = "npx",
          args = listOf(
            "-y",
            "@modelcontextprotocol/server-sequential-thinking"
          )
        )
      )
    ),
    BuiltinMcpServerTemplate(
      id = "memory",
      info = McpServerTemplateInfo(
        title = "Memory",
        description = "Stores and retrieves persistent conversational memory across chats using a local graph.",
        image = null,
        homepage = "https://github.com/modelcontextprotocol/servers/tree/main/src/memory"
      ),
      config = McpServerTemplateConfig.Stdio(
        parameters = mapOf(
          "memory_file" to DxtUserConfigParameter(
            type = DxtUserConfigParameterType.FILE,
            title = "Memory File",
            description = "Path to the memory storage JSON file (default: memory.json in the server directory)",
            default = emptyList()
          )
        ),
        config = DxtStdioServerConfig(
          command = "npx",
          args = listOf(
            "-y",
            "@modelcontextprotocol/server-memory"
          ),
          env = mapOf(
            "MEMORY_FILE_PATH" to userConfigValue("memory_file")
          )
        )
      )
    ),
    BuiltinMcpServerTemplate(
      id = "vercel",
      info = McpServerTemplateInfo(
        title = "Vercel",
        description = "Provides tools for searching Vercel docs and managing deployments, projects, and resources.",
        image = McpBuiltinResources.reader.image("vercel").image,
        homepage = "https://vercel.com/docs/mcp/vercel-mcp"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.vercel.com",
        transport = McpRemoteServerTransport.SHTTP,
        patUrl = null,
        xGateProxy = false
      )
    ),
    BuiltinMcpServerTemplate(
      id = "deepwiki",
      info = McpServerTemplateInfo(
        title = "DeepWiki",
        description = "Provides access to DeepWiki’s public repository documentation and search capabilities (Ask Devin).",
        image = McpBuiltinResources.reader.image("deepwiki").image,
        homepage = "https://docs.devin.ai/work-with-devin/deepwiki-mcp"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.deepwiki.com/mcp",
        transport = McpRemoteServerTransport.SHTTP,
        supportsUnsecured = true,
        supportsAuthorization = false,
        patUrl = null,
        xGateProxy = false
      )
    ),
    BuiltinMcpServerTemplate(
      id = "asana",
      info = McpServerTemplateInfo(
        title = "Asana",
        description = "Access the Asana Work Graph from beyond the Asana platform.",
        image = McpBuiltinResources.reader.image("asana").image,
        homepage = "https://developers.asana.com/docs/using-asanas-mcp-server"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.asana.com/sse",
        transport = McpRemoteServerTransport.SSE
      )
    ),
    BuiltinMcpServerTemplate(
      id = "rovo",
      info = McpServerTemplateInfo(
        title = "Atlassian Rovo",
        description = "The Atlassian Rovo MCP Server enables external tools to interact with Jira, Compass, and Confluence data in real-time.",
        image = McpBuiltinResources.reader.image("rovo").image,
        homepage = "https://support.atlassian.com/atlassian-rovo-mcp-server/docs/getting-started-with-the-atlassian-remote-mcp-server"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.atlassian.com/v1/sse",
        transport = McpRemoteServerTransport.SSE
      )
    ),
    BuiltinMcpServerTemplate(
      id = "linear",
      info = McpServerTemplateInfo(
        title = "Linear",
        description = "Linear streamlines work across the entire development cycle, from roadmap to release.",
        image = McpBuiltinResources.reader.image("linear").image,
        homepage = "https://linear.app/docs/mcp"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.linear.app/sse",
        transport = McpRemoteServerTransport.SSE
      )
    ),
    BuiltinMcpServerTemplate(
      id = "figma",
      info = McpServerTemplateInfo(
        title = "Figma (stub)",
        description = null,
        image = null,
        homepage = "https://help.figma.com/hc/en-us/articles/32132100833559-Guide-to-the-Figma-MCP-server"
      ),
      config = McpServerTemplateConfig.Remote(
        url = "https://mcp.figma.com/mcp",
        transport = McpRemoteServerTransport.SHTTP
      )
    )
  )

private fun userConfigValue(key: String): String = "\${user_config.$key}"
