/*
 * Renders MCP server setup UI in Compose: a panel that collects an auth token and hands it to a
 * creation callback, and a read-only summary of a saved server configuration. The summary picks a
 * details view by configuration subtype (local stdio or remote). Each detail is drawn as a
 * label/value row through one shared row composable, so labels line up in a fixed-width column.
 * Configuration arguments become display text through one helper that shows static values as they
 * are and placeholders by name.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun HttpTemplateEditingPanel(
    onCreate: (String) -> Unit
) {
    val i18n = LocalI18n.current
    // The token lives in remembered state, so it survives recomposition and is read by the button
    // at click time; it starts empty, so clicking before typing passes "".
    var authToken by remember { mutableStateOf("") }

    VerticalZebra {
        // Each keystroke stores only the text, and the field value is rebuilt from that text on
        // the next recomposition.
        Input(
            value = TextFieldValue(authToken ?: ""),
            onValueChange = { authToken = it.text },
            placeholder = i18n.tr("Auth token")
        )

        Button(
            text = LocalI18n.current.tr("Add Server"),
            onClick = { onCreate(authToken) }
        )
    }
}

@Composable
private fun CustomServerConfigSection(
    config: UserMcpServerConfig,
    i18n: I18n
) {
    VerticalZebra {
        Text(
            text = i18n.tr("Server Configuration"),
            style = MaterialTheme.typography.h3
        )

        // Subtypes other than stdio and remote fall through to a muted notice instead of failing.
        when (config) {
            is UserMcpServerConfig.StdioConfig -> StdioConfigDetails(config, i18n)
            is UserMcpServerConfig.RemoteConfig -> RemoteConfigDetails(config, i18n)
            else -> Text(
                text = i18n.tr("Unknown configuration type"),
                color = CrystalPalette.General.secondaryText.current,
                style = MaterialTheme.typography.body1
            )
        }
    }
}

@Composable
private fun StdioConfigDetails(
    config: UserMcpServerConfig.StdioConfig,
    i18n: I18n
) {
    VerticalZebra {
        ConfigDetailRow(i18n.tr("Type"), i18n.tr("Local"))
        ConfigDetailRow(i18n.tr("Command"), config.command)
        // Arguments are joined with single spaces, so the arguments a and "b c" both display as "a
        // b c".
        ConfigDetailRow(i18n.tr("Arguments"), config.args.joinToString(" ") { formatConfigArgument(it) })

        Text(
            text = i18n.tr("Environment Variables"),
            color = CrystalPalette.General.secondaryText.current,
            style = MaterialTheme.typography.subtitle1
        )
        // Environment entries are indented by 2 units with tighter spacing; an empty map draws
        // nothing under the heading.
        VerticalZebra(
            modifier = Modifier.padding(start = 2.unit),
            spacing = 0.5.unit,
            content = {
                config.env.forEach { (key, value) ->
                    ConfigDetailRow(key, formatConfigArgument(value))
                }
            })


        // When no working directory is set, the row still appears, with an empty value.
        ConfigDetailRow(i18n.tr("Working Directory"), config.workingDirectory?.let { formatConfigArgument(it) } ?: "")

    }
}

@Composable
private fun RemoteConfigDetails(
    config: UserMcpServerConfig.RemoteConfig,
    i18n: I18n
) {
    VerticalZebra {
        ConfigDetailRow(i18n.tr("Type"), i18n.tr("Remote"))
        ConfigDetailRow(i18n.tr("URL"), config.url)
        // Because this when is used as an expression, it must cover every transport value, so
        // adding an enum value stops compilation here until that value gets a label.
        val transportStr = when (config.transport) {
            McpRemoteServerTransport.SHTTP -> "HTTP streaming"
            McpRemoteServerTransport.SSE -> "SSE"
        }
        ConfigDetailRow(i18n.tr("Protocol"), transportStr)
    }
}

@Composable
private fun ConfigDetailRow(
    label: String,
    value: String
) {
    HorizontalZebra {
        Text(
            text = "$label:",
            modifier = Modifier.width(150.dp),
            color = CrystalPalette.General.secondaryText.current,
            style = MaterialTheme.typography.body1
        )
        Text(
            text = value,
            style = MaterialTheme.typography.body1
        )
    }
}

private fun formatConfigArgument(arg: UserMcpConfigArgument): String {
    // Placeholders are shown by their name, not by any resolved value.
    return when (arg) {
        is UserMcpConfigArgument.StaticArgument -> arg.value
        is UserMcpConfigArgument.Placeholder -> arg.name
    }
}
