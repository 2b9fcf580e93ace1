/*
 * Renders a collapsible debug panel for the built-in MCP server. The header shows the simple class
 * name of the server's state, or "off" when no server exists. The body shows the error when the
 * state is an error, plus a stop button and a button that clears every auth. Below that is one row
 * per stored auth: delete it, copy its token, and see its client name and session count. Auths are
 * read and sorted on every composition. Deletions run inside changeDatabase blocks, while stopping
 * runs in a coroutine.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.toolbox.feature.mcp.server.BuiltInMcpServerState
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServer
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.DefaultIconContainerSize as defaultIconContainerSize
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.geometry.unit

@Composable
private fun BuiltinMcpServerState() {
    val context = LocalRhizomeContext.current
    // The scope takes the current Rhizome context, so the stop call launched below runs with that
    // context.
    val cs = rememberCoroutineScope { context }
    val server = BuiltinMcpServer.singleOrNull()

    // Remembered only in this composition, so the section starts collapsed each time it enters
    // composition.
    var expanded by remember { mutableStateOf(false) }
    CollapsibleSection(header = {
        val state = server?.state?.javaClass?.simpleName ?: "off"
        Text("Builtin MCP server: $state")
    }, title = "Builtin MCP server state", expanded = expanded, onToggleExpand = { expanded = !expanded }) {
        if (server != null) {
            val state = server.state
            if (state is BuiltInMcpServerState.Error) {
                ErrorMessage { Text(state.toString()) }
            }
        }
        // Sorting by access token keeps the row order the same between recompositions.
        val auths = BuiltinMcpServerAuth.all().sortedBy { it.accessToken }

        Row {
            Button(onClick = {
                cs.launch {
                    // Looks the server up again at click time instead of reusing the captured
                    // value, so it stops whichever server exists then; with none, nothing happens.
                    BuiltinMcpServer.singleOrNull()?.stop()
                }
            }, primary = true) { Text("stop") }

            Spacer(Modifier.width(1.unit))

            // Disabled when the sorted snapshot is empty.
            Button(
                enabled = auths.isNotEmpty(),
                danger = true,
                onClick = changeDatabase {
                    // Re-reads all auths from the database instead of the sorted snapshot
                    BuiltinMcpServerAuth.all().forEach { delete(it) }
                },
            ) { Text("Clear all auths") }
        }

        auths.forEach { auth ->
            key(auth) {
                Spacer(Modifier.height(1.unit))
                Row {
                    val accessToken = auth.accessToken
                    IconButton(
                        GenericImageKeys.delete,
                        onClick = changeDatabase { delete(auth) },
                    )

                    CopyToClipboardButton(
                        tooltip = "Copy auth token",
                        containerSize = defaultIconContainerSize,
                        iconSize = defaultIconSize,
                    ) { accessToken }

                    Spacer(Modifier.width(1.unit))

                    Text(accessToken, fontFamily = FontFamily.Monospace)

                    // The client name and its spacer appear only when the name is not null.
                    auth.clientName?.let {
                        Spacer(Modifier.width(1.unit))
                        Text(it)
                    }

                    Spacer(Modifier.width(1.unit))
                    // Counts sessions tied to this auth, recomputed on each recomposition.
                    Text("Connections: ${McpServerSession.serverSessions(auth).size}")
                }
            }
        }
    }
}
