/*
 * Builds pieces of an MCP server card: an OAuth login status row, an on/off toggle row and a
 * column for editing a local server's command, arguments and environment variables. Button and
 * toggle handlers are ChangeScope lambdas passed through changeDatabase, and they create or delete
 * RemoteServerAuthRequest entities or set the server's isActive flag. Each handler is remembered
 * with the entities it captures as keys, so it is rebuilt only when those entities change.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Toggle

@Composable
private fun RowScope.oAuthRequestInfoRow(currentAuthRequest: RemoteServerAuthRequest?, i18n: I18n, server: UserMcpServer) {
    // Branch order matters: a missing request means not logged in, a request with no error counts
    // as in progress, and only a request carrying an error counts as failed.
    when {
        currentAuthRequest == null -> {
            Text(i18n.tr("You are not logged in"))

            // Keyed on server so the remembered handler never creates a request for a server the
            // card no longer shows.
            Button(text = i18n.tr("Login in browser"), onClick = changeDatabase(remember<ChangeScope.() -> Unit>(server) {{
                RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
            }}))
        }
        currentAuthRequest.error == null -> {
            Text(i18n.tr("Logging in is in a process"))
            Button(text = i18n.tr("Cancel"), onClick = changeDatabase(remember<ChangeScope.() -> Unit>(currentAuthRequest) {{
                delete(currentAuthRequest)
            }}))
        }
        else -> {
            Text(i18n.tr("Logging in process has failed"))
            // Retry deletes the failed request and creates a new OAuth request inside one change
            // block, so both steps run together.
            Button(text = i18n.tr("Retry"), onClick = changeDatabase(remember<ChangeScope.() -> Unit>(currentAuthRequest, server) {{
                delete(currentAuthRequest)
                RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
            }}))
        }
    }
}

@Composable
private fun RowScope.serverActivationToggleRow(server: UserMcpServer, i18n: I18n) {
    // The toggle shows the stored flag and writes the new value straight back to the server
    // entity.
    val isActive = server.isActive
    Toggle(
        checked = isActive,
        onCheckedChange = changeDatabase(remember<ChangeScope.(Boolean) -> Unit>(server) {
            { active ->
                server.isActive = active
            }
        })
    )
    Text(text = if (server.isActive) i18n.tr("On") else i18n.tr("Off"))
}

@Composable
private fun ColumnScope.localServerSectionColumn(
    layDir: LayoutDirection,
    i18n: I18n,
    vm: LocalCustomServerCardViewModel,
    argsList: State<List<LocalServerArgument>>,
    envVarsList: State<List<LocalServerEnvironmentVariable>>
) {
    Field {
        StateValueInput(
            label = i18n.tr("Command"),
            value = vm.command,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Start and end padding come from DefaultFieldPaddings for the current layout direction, so
    // the header lines up with field content in both left-to-right and right-to-left layouts.
    Text(
        text = i18n.tr("Arguments:"),
        modifier = Modifier.padding(
            PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layDir),
                end = DefaultFieldPaddings.calculateEndPadding(layDir),
            )
        )
    )
    for (argument in argsList.value) {
        // Keying by the argument ties each row's composition state to its item, so removing or
        // reordering items does not move state onto another row.
        key(argument) {
            ArgumentLine(argument)
        }
    }

    Text(
        text = i18n.tr("Environment Variables:"),
        modifier = Modifier.padding(
            PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layDir),
                end = DefaultFieldPaddings.calculateEndPadding(layDir),
            )
        )
    )
    // Keyed per variable for the same reason as the argument rows.
    for (envVar in envVarsList.value) {
        key(envVar) {
            EnvironmentVariableLine(envVar)
        }
    }
}
