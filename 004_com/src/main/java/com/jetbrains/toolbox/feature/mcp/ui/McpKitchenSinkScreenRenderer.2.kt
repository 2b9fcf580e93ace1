/*
 * Renders a Compose listing of MCP servers: every configured user server is drawn inside a
 * black-bordered island, and remote authentication state is summarized as a status line plus a
 * login button label. Server templates that have no configured server with the same id are listed
 * as clickable cards that toggle an expanded flag. Two cards for adding custom stdio and remote
 * servers follow them. Config arguments are rendered as monospace text with placeholders for
 * non-literal kinds.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun McpServers() {
    Text("MCP Servers")
    for (userServer in UserMcpServer.all()) {
        McpServer(userServer)
    }
}

@Composable
private fun McpServer(userServer: UserMcpServer) = Island(Modifier.border(1.dp, Color.Black)) {
    mcpServerContent(userServer)
}

@Composable
private fun RemoteAuthConfig(userServer: UserMcpServer) {
    val currentAuthConfig = userServer.remoteServerAuthConfig
    // OAuth is checked before the access token, so a config holding both reports OAuth; an OAuth
    // failure is shown in place of the issue time, and with no failure the label reads "OAuth, "
    // followed by issuedAt.
    val authStatus = currentAuthConfig.let {
        when {
            it == null -> "<not configured>"
            it.oAuthAuthorization != null -> it.oAuthAuthorization.failure?.let { "OAuth, $it" } ?: "OAuth, ${it.oAuthAuthorization.issuedAt}"
            it.accessTokenSecret != null -> "Token, ${it.accessTokenSecret?.id}"
            else -> "Unsecured"
        }
    }
    val currentAuthRequest = RemoteServerAuthRequest.currentAuthRequest(userServer)

    // No pending request gives "Log in", a pending request with an error gives "Retry", and one
    // without an error gives "Cancel".
    val loginButtonText = currentAuthRequest?.let { authRequest ->
        authRequest.error?.let { "Retry" } ?: "Cancel"
    } ?: "Log in"

    Text("Authentication: $authStatus")
    HorizontalZebra(1.unit) {
        remoteAuthButtons(loginButtonText, currentAuthRequest, userServer)
    }
}

@Composable
private fun Argument(argument: UserMcpConfigArgument?) {
    val text = when (argument) {
        // Only literal values are shown verbatim; project paths and keychain secrets appear as
        // placeholders, with the secret reduced to its id.
        null -> "<null>"
        is UserMcpConfigArgument.ValueArgument -> argument.value
        is UserMcpConfigArgument.ProjectPathArgument -> "<project_path>${argument.suffix}"
        is UserMcpConfigArgument.KeychainSecretArgument -> "<keychain_secret ${argument.secretId}>"
    }
    Text(text, fontFamily = FontFamily.Monospace)
}

@Composable
internal fun AvailableMcpServers() {
    Text("Available MCP Servers")
    val templates = McpServerTemplate.all()
    val availableTemplates = templates.filter {
        // Skip templates for which a server with the same id already exists in the config.
        UserMcpServer.userMcpServer(it.templateId) == null
    }
    for (template in availableTemplates) {
        AvailableMcpServerCard(template)
    }
    // The custom-server cards are added after the template cards, even when no template remains
    // available.
    AddCustomStdioMcpServerCard()
    AddCustomRemoteMcpServerCard()
}

@Composable
private fun AvailableMcpServerCard(template: McpServerTemplate) {
    // Each card keeps its own remembered flag, starting collapsed; a click flips it and the state
    // object is handed to the content renderer.
    val expanded = remember { mutableStateOf(false) }
    VerticalZebra(
        1.unit, modifier = Modifier
            .cursor(PointerIcon.Hand)
            .clickable(onClick = {
                expanded.value = !expanded.value
            })
            .fillMaxWidth()
            .padding(horizontal = 1.unit, vertical = 1.unit)
    ) {
        availableMcpServerCardContent(template, expanded)
    }
}
