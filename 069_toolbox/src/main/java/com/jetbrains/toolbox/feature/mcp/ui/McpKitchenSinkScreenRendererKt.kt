/*
 * Renders a debug screen for MCP server configuration. McpServers draws one bordered island for
 * each configured user server. Each island shows the template id, environment variable kinds,
 * URLs, and details specific to local or remote servers, with arguments formatted by Argument.
 * AvailableMcpServers lists only templates that have no user server yet, as collapsible cards,
 * followed by two cards for adding custom servers. The Add button on a card creates a user server
 * from that template.
 */
@file:JvmName("McpKitchenSinkScreenRendererKt")

package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigEnvironmentVariable
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Composables of the MCP kitchen sink screen.

@Composable
internal fun McpServers() {
    Text("MCP Servers")
    UserMcpServer.all().forEach {
        McpServer(it)
    }
}

@Composable
private fun McpServer(userServer: UserMcpServer) {
    Island(modifier = Modifier.border(1.dp, Color.Black)) {
        Column(modifier = Modifier.fillMaxWidth().padding(2.dp)) {
            Text(userServer.getTemplate().templateId)
            // Only the variable key and its kind (path or value) are shown. The variable's content
            // is never rendered.
            userServer.getEnvironmentVariables().forEach { envVariable ->
                when (envVariable) {
                    is UserMcpConfigEnvironmentVariable.PathEnvironmentVariable -> Text("env: ${envVariable.key} = path")
                    is UserMcpConfigEnvironmentVariable.ValueEnvironmentVariable -> Text("env: ${envVariable.key} = value")
                }
            }
            userServer.getUrls().forEach {
                Text(it)
            }
            // Local servers list every argument and then the executable. Remote servers show at
            // most one argument, the url taken from getArgs().
            when (userServer) {
                is UserMcpServer.LocalUserMcpServer -> {
                    Text("Local MCP Server")
                    userServer.getArgs().forEach {
                        Argument(it)
                    }
                    Text(userServer.getExecutable())
                }
                is UserMcpServer.RemoteUserMcpServer -> {
                    Text("Remote MCP Server")
                    // getArgs() can return null here, and url can be null too. The ?. chain then
                    // renders nothing instead of passing null to Argument.
                    userServer.getArgs()?.url?.let {
                        Argument(it)
                    }
                }
            }
        }
    }
}

@Composable
private fun Argument(argument: UserMcpConfigArgument?) = Text(text =
    when (argument) {
        null -> "<null>"
        is UserMcpConfigArgument.ValueArgument -> argument.value
        is UserMcpConfigArgument.ProjectPathArgument -> "<project_path>${argument.suffix}"
        is UserMcpConfigArgument.KeychainSecretArgument -> "<keychain_secret ${argument.secretId}>"
    }, fontFamily = FontFamily.Monospace
)

@Composable
internal fun AvailableMcpServers() {
    Text("Available MCP Servers")
    // A template is offered only while no user server exists with its templateId, so a template
    // that was already added is hidden from this list.
    McpServerTemplate.all().filter { template -> UserMcpServer.userMcpServer(template.templateId) == null }.forEach {
        // Keying by templateId keeps each card's remembered expanded state attached to its
        // template when the filtered list shrinks or reorders.
        key(it.templateId) {
            AvailableMcpServerCard(it)
        }
    }
    AddCustomStdioMcpServerCard()
    AddCustomRemoteMcpServerCard()
}

@Composable
private fun AvailableMcpServerCard(template: McpServerTemplate) {
    // Each card keeps its own remembered expanded flag, which starts collapsed.
    var expanded by remember { mutableStateOf(false) }
    VerticalZebra(1.unit, modifier = Modifier
        .cursor(PointerIcon.Hand)
        .clickable {
            // A click anywhere on the card flips the flag, which shows or hides the details below.
            expanded = !expanded
        }
        .fillMaxWidth()
        .padding(horizontal = 1.unit, vertical = 1.unit)
    ) {
        Text(template.templateId)
        if(expanded) {
            // The image, URLs, arguments and Add button are composed only while the card is
            // expanded.
            UrjResource(template.keyVisual, contentDescription = "${template.templateId} Image", modifier = Modifier.fillMaxWidth())
            template.getUrls().forEach {
                Text(it)
            }
            when (template) {
                is McpServerTemplate.LocalMcpServerTemplate -> {
                    Text("Local MCP Server Template")
                    template.getArgs().forEach {
                        Text("arg: $it")
                    }
                    Text("executable: ${template.getExecutable()}")
                }
                is McpServerTemplate.RemoteMcpServerTemplate -> {
                    Text("Remote MCP Server Template")
                    Text("default url: ${template.defaultUrl}")
                    // Both query params are nullable and display "<null>" when absent.
                    Text("configureableQueryParam: ${template.configureableQueryParam ?: "<null>"}")
                    Text("defaultQueryParam: ${template.defaultQueryParam ?: "<null>"}")
                }
            }
            template.getEnvironmentVariables().forEach {
                Text("env: ${it.key}")
            }
            Button(label = "Add MCP Server Configuration for ${template.templateId}") {
                // Builds a user server config from this template. Once that exists, the filter
                // above excludes the template from this list.
                UserMcpServer.createUserMcpServerConfig(template)
            }
        }
    }
}
