/*
 * Compose building blocks for MCP server cards: full-card layouts for custom and template-based
 * servers, an auth-token form for HTTP templates, a configuration section that branches on the
 * config kind, and helpers that format stdio arguments and environment rows. The card layouts wrap
 * each section in an Island, and the Islands stack inside the caller's ColumnScope. The token form
 * shares its text with the caller through a passed-in MutableState, which onCreate reads when the
 * button is pressed.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.theme.CrystalPalette

// Card content: server info, its configuration and its connections, each in its own island.
@Composable
private fun ColumnScope.customServerFullCardContent(
    server: UserMcpServer,
    i18n: I18n,
    config: UserMcpServerConfig,
    serverLinks: Collection<McpHostServerLink>,
) {
    Island {
        customServerFullCardInfo(server = server, i18n = i18n)
    }
    Island {
        customServerFullCardConfig(config = config, i18n = i18n)
    }
    Island {
        customServerFullCardConnections(serverLinks = serverLinks)
    }
}

@Composable
private fun ColumnScope.serverFullCardContent(
    server: UserMcpServer,
    templateInfo: McpServerTemplateInfo,
    serverLinks: Collection<McpHostServerLink>,
) {
    // The title falls back from the server's own title to the template title, then to "Unknown".
    // The toggle runs setActive inside changeDatabase, which supplies the scope.
    Island {
        ServerFullCardHeader(
            title = server.title ?: templateInfo.title ?: "Unknown",
            description = templateInfo.description,
            image = templateInfo.image,
            isActive = server.isActive,
            onActiveChange = changeDatabase { scope, active ->
                server.setActive(scope, active)
            },
        )
    }
    Island {
        ConnectionsSection(links = serverLinks)
    }
}

@Composable
private fun ColumnScope.httpTemplateEditingPanelContent(
    i18n: I18n,
    onCreate: (String?) -> Unit,
    authTokenState: MutableState<String?>,
) {
    var authToken by authTokenState
    // Holds cursor and selection along with the text, and is remembered, so it is created from
    // authToken only once.
    var fieldValue by remember { mutableStateOf(TextFieldValue(authToken ?: "")) }
    // If authToken was changed from outside, the field is rebuilt from it and the selection is
    // reset. For example, the caller setting the state to null shows an empty field. Otherwise the
    // local value is kept, so the cursor stays put.
    Input(
        value = if (fieldValue.text == (authToken ?: "")) fieldValue else TextFieldValue(authToken ?: ""),
        onValueChange = {
            fieldValue = it
            authToken = it.text
        },
        label = i18n.tr("Auth token"),
    )
    // authToken is null if the user never typed and "" if they cleared the field.
    Button(text = LocalI18n.current.tr("Add Server"), onClick = { onCreate(authToken) })
}

@Composable
private fun ColumnScope.customServerConfigSectionContent(i18n: I18n, serverConfig: UserMcpServerConfig) {

    Text(text = i18n.tr("Server Configuration"), style = MaterialTheme.typography.h3)



    // Any config type other than stdio or remote gets a notice instead of details.
    when (serverConfig) {
        is UserMcpServerConfig.StdioConfig -> {
            StdioConfigDetails(config = serverConfig, i18n = i18n)
        }

        is UserMcpServerConfig.RemoteConfig -> {
            RemoteConfigDetails(config = serverConfig, i18n = i18n)
        }

        else -> {
            Text(
                text = i18n.tr("Unknown configuration type"),
                color = CrystalPalette.General.secondaryText.current,
                style = MaterialTheme.typography.body1,
            )
        }
    }
}

private fun stdioConfigArgumentText(arg: UserMcpConfigArgument): CharSequence = formatConfigArgument(arg)

@Composable
private fun ColumnScope.stdioConfigEnvRows(config: UserMcpServerConfig.StdioConfig) {
    // Each env entry becomes a row, in the map's iteration order, with the key as label and the
    // value formatted the same way as stdio arguments.
    config.env.forEach { (key, value) ->
        ConfigDetailRow(label = key, value = formatConfigArgument(value))
    }
}
