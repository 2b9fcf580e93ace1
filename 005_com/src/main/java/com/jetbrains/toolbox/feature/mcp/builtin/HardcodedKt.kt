/*
 * Builds three built-in MCP server templates, two started as local processes over stdio and one
 * reached at a remote URL, and registers each of them as a McpServerTemplate. The stdio templates
 * declare user configuration parameters and name them in their command arguments through
 * userConfigValue placeholders, so the launched command line depends on what the user set.
 * fillAvailableMcpServers is the only caller of hardcodedServers and creates every template inside
 * one change block.
 */
package com.jetbrains.toolbox.feature.mcp.builtin

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateData
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.feature.mcp.dxt.DxtStdioServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.platform.fileType.images.assets.FileTypeImageResources
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.internal.image
import fleet.kernel.change

// Placeholder that is replaced by the value the user configured under the given key
private fun userConfigValue(key: String) = "\${user_config.$key}"

private fun hardcodedServers(): List<McpServerTemplateData> {
    return listOf(
            // https://github.com/modelcontextprotocol/servers/tree/main/src/filesystem
            McpServerTemplateData.Stdio(
                    id = DxtServerId("fs"),
                    name = "File System",
                    description = "Official file system MCP server reference implementation",
                    logo = McpBuiltinResources.reader.image("folder").image,
                    referenceUri = "https://github.com/modelcontextprotocol/servers/tree/main/src/filesystem",
                    userConfiguration = mapOf(
                            "roots" to DxtUserConfigParameter(
                                    type = DxtUserConfigParameterType.DIRECTORY,
                                    title = "File System Roots",
                                    description = "List of roots MCP server is allowed to use",
                                    default = emptyList(),
                                    multiple = false
                            )
                    ),
                    stdioConfig = DxtStdioServerConfig(
                            command = "npx",
                            args = listOf(
                                    "-y",
                                    "@modelcontextprotocol/server-filesystem",
                                    userConfigValue("roots")
                            )
                    )
            ),
            // https://github.com/modelcontextprotocol/servers/tree/main/src/git
            McpServerTemplateData.Stdio(
                    id = DxtServerId("git"),
                    name = "Git",
                    description = "Official Git MCP server reference implementation",
                    logo = FileTypeImageResources.reader.image("git").image,
                    referenceUri = "https://github.com/modelcontextprotocol/servers/tree/main/src/git",
                    userConfiguration = mapOf(
                            "root" to DxtUserConfigParameter(
                                    type = DxtUserConfigParameterType.DIRECTORY,
                                    title = "Git Root",
                                    required = true,
                                    default = emptyList()
                            )
                    ),
                    stdioConfig = DxtStdioServerConfig(
                            command = "uvx",
                            args = listOf(
                                    "mcp-server-git",
                                    "--repository",
                                    userConfigValue("root")
                            )
                    )
            ),
            // https://github.com/github/github-mcp-server
            McpServerTemplateData.Remote(
                    id = DxtServerId("github"),
                    name = "GitHub",
                    description = null,
                    logo = FileTypeImageResources.reader.image("github").image,
                    referenceUri = "https://github.com/github/github-mcp-server",
                    mcpServerUrl = "https://api.githubcopilot.com/mcp/",
                    doCreateAuthTokenUrl = "https://github.com/settings/tokens/new?description=JetBrains%20Toolbox%20MCP&scopes=gist,notifications,repo,user,read:gpg_key,read:org&default_expires_at=90"
            )
    )
}

/**
 * Suspends because change is called from here. All templates are created within that single change
 * call rather than one call per template.
 */
internal suspend fun fillAvailableMcpServers() {
    change {
        hardcodedServers()
                .forEach { template ->
                    McpServerTemplate.new(template)
                }
    }
}
