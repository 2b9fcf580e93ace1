/*
 * Renders MCP configuration held in the database as Compose UI and turns button clicks into
 * database changes. McpServers and AvailableMcpServers loop over query results and hand each item
 * to a per-item composable. Each server card shows the command, STDIO arguments and environment,
 * the remote URL and the authentication state. The Delete and login buttons build a ChangeScope
 * lambda, remember it, and pass it through changeDatabase so that the click runs as a database
 * change.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.border
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

// Composables that draw the MCP settings sections: the dynamic OAuth clients and
// OAuth authorizations rows, the server list and each server's card, the remote
// authentication row, a single argument, and the list of available servers.
@Composable
fun DynamicOAuthClients() {
    HorizontalZebra(1.unit) {
        Button("Make new OAuth Client") {
        }
    }
}

@Composable
fun OAuthAuthorizations() {
    HorizontalZebra(1.unit) {
        Button("Configure OAuth") {
        }
    }
}

@Composable
fun McpServers() {
    Text("MCP Servers")
    // Each configured server returned by UserMcpServer.all() gets its own card, in the order the
    // query returns them.
    for (userMcpServer in UserMcpServer.all()) {
        McpServer(userMcpServer)
    }
}

// Bordered card listing a configured server's settings.
@Composable
private fun McpServer(userMcpServer: UserMcpServer) {
    Island(modifier = Modifier.border(1.dp, Color.Black)) {
        VerticalZebra(1.unit) {
            Text("name: " + userMcpServer.name)
            // Argument accepts null and shows "<null>", so a server without a command still
            // renders.
            Argument(userMcpServer.command)
            Text("STDIO args")
            for (arg in userMcpServer.stdioArgs) {
                Argument(arg)
            }
            Text("STDIO env")
            for (envVar in userMcpServer.stdioEnvVars) {
                entry(
                    envVar.key,
                    envVar.value
                )
            }
            Text("Remote Url: " + (userMcpServer.remoteUrl ?: "<none>"))
            RemoteAuthConfig(userMcpServer)
            // The remember key is the server, so the cached delete lambda is rebuilt when this
            // card shows a different server. changeDatabase turns the ChangeScope lambda into the
            // click handler.
            Button("Delete", onClick = remember<ChangeScope.() -> Unit>(userMcpServer) {
                {
                    delete(userMcpServer)
                }
            }.changeDatabase())
        }
    }
}

@Composable
private fun entry(key: String, value: String) {
    // Indents by two spaces and bolds only the key. pushStyle and pop bracket the key so that ":
    // value" stays in the normal weight.
    Text(buildAnnotatedString {
        append("  ")
        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
        append(key)
        pop()
        append(": ")
        append(value)
    }, fontFamily = FontFamily.Monospace)
}

@Composable
fun RemoteAuthConfig(userServer: UserMcpServer) {
    val remoteAuthConfig = userServer.remoteServerAuthConfig
    // The checks run in priority order: a missing config gives "<not configured>", and an OAuth
    // authorization is shown before any access token. For OAuth, a failure replaces issuedAt, so a
    // failed authorization reads "OAuth, <failure>".
    val remoteAuthConfigString = when {
        remoteAuthConfig == null -> "<not configured>"
        else -> {
            val oAuthAuthorization = remoteAuthConfig.oAuthAuthorization
            if (oAuthAuthorization != null) {
                val failure = oAuthAuthorization.failure
                "OAuth, ${failure ?: oAuthAuthorization.issuedAt}"
            } else {
                val accessTokenSecret = remoteAuthConfig.accessTokenSecret
                if (accessTokenSecret != null) "Token, ${accessTokenSecret.id}" else "Unsecured"
            }
        }
    }
    val authRequest = RemoteServerAuthRequest.currentAuthRequest(userServer)
    // There are three states. With no request the button reads "Log in". A pending request without
    // an error reads "Cancel", and a request with an error reads "Retry".
    val buttonText = when (authRequest) {
        null -> "Log in"
        else -> when {
            authRequest.error == null -> "Cancel"
            else -> "Retry"
        }
    }
    Text("Authentication: $remoteAuthConfigString")
    HorizontalZebra(1.unit) {
        // authRequest is part of the key, so the lambda always captures the current request rather
        // than a stale one it might delete by mistake.
        Button(buttonText, onClick = remember<ChangeScope.() -> Unit>(authRequest, userServer) {
            {
                // authLogin is taken from the captured request before it is deleted. Cancel only
                // deletes the request, Retry deletes the failed request and creates a new OAuth
                // one, and Log in just creates one.
                val authLogin = authRequest == null || authRequest.error != null
                if (authRequest != null) {
                    delete(authRequest)
                }
                if (authLogin) {
                    RemoteServerAuthRequest.new(userServer, RemoteServerRequestedAuth.OAuth)
                }
            }
        }.changeDatabase())
        val lastError = authRequest?.error
        if (lastError != null) {
            Text("Last try: $lastError")
        }
    }
}

@Composable
fun Argument(argument: UserMcpConfigArgument?) {
    // Because this when is an expression with no else branch, every argument subtype needs its own
    // branch here.
    val argString = when (argument) {
        null -> "<null>"
        is UserMcpConfigArgument.ValueArgument -> argument.value
        is UserMcpConfigArgument.ProjectPathArgument -> "<project_path>${argument.suffix}"
        is UserMcpConfigArgument.KeychainSecretArgument -> "<keychain_secret ${argument.secretId}>"
    }
    Text(argString, fontFamily = FontFamily.Monospace)
}

@Composable
fun AvailableMcpServers() {
    Text("Available MCP Servers")
    // Templates whose templateId already has a configured server are filtered out, so only
    // templates not yet added are offered.
    for (serverTemplate in McpServerTemplate.all().filter { UserMcpServer.userMcpServer(it.templateId) == null }) {
        AvailableMcpServerCard(serverTemplate)
    }
    // The two custom-server cards always follow the template cards, even when no templates remain.
    AddCustomStdioMcpServerCard()
    AddCustomRemoteMcpServerCard()
}
