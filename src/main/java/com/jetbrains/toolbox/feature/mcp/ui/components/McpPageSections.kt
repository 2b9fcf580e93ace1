/*
 * Renders the MCP page's two list sections, one for servers the user has added and one for
 * templates available to add. Each section sits in an island with a collapsible section that
 * starts expanded. It shows a lazy column of cards when its list has entries and a centered
 * placeholder in secondary text otherwise. Every card opens the details screen by entity id
 * through the navigator read from the composition. Delete, relogin, login and cancel actions run
 * inside changeDatabase, where they create or delete server and auth-request entities.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.MenuItem
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AddedMcpServersSection(servers: List<UserMcpServer>) {
    Island(
        padding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)
    ) {
        // One translated string serves as both the visible title and the accessible content, so
        // both read the same text.
        val myServersTitle = LocalI18n.current.tr("My Servers")
        // The navigator is read once here and passed to every item, so the items do not read the
        // composition local themselves.
        val navigator = LocalNavigator.current
        CollapsibleSection(
            title = { Text(text = myServersTitle) },
            accessibleContent = myServersTitle,
            expanded = true,
            contentPadding = PaddingValues(all = 0.dp)
        ) {
            val i18n = LocalI18n.current
            // With an empty list the LazyColumn is not composed at all, and only the placeholder
            // is shown.
            if (servers.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.unit)
                ) {
                    // No key is given, so each item's composition state follows its position in
                    // the list rather than the server.
                    items(servers) { server ->
                        AddedMcpServerItem(server, i18n, navigator)
                    }
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(all = 2.unit),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyListPlaceholder(
                        text = i18n.tr("No MCP Servers Added")
                    )
                }
            }
        }
    }
}

@Composable
fun AvailableMcpServersSection(templates: List<McpServerTemplate>) {
    Island(
        padding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)
    ) {
        // Read at the island level so the same instance serves the title and the empty-list
        // placeholder.
        val i18n = LocalI18n.current
        val availableTitle = i18n.tr("Available")
        CollapsibleSection(
            title = { Text(text = availableTitle) },
            accessibleContent = availableTitle,
            expanded = true,
            contentPadding = PaddingValues(all = 0.dp)
        ) {
            if (templates.isNotEmpty()) {
                // The navigator is read only in the branch that builds cards, because the
                // placeholder never navigates.
                val navigator = LocalNavigator.current
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.unit)
                ) {
                    items(templates) { template ->
                        AvailableMcpServerItem(template, navigator)
                    }
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(all = 2.unit),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyListPlaceholder(
                        text = i18n.tr("No MCP Servers Templates Available")
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyListPlaceholder(text: String) {
    // The color comes from the theme's current secondary text, which keeps the placeholder
    // visually apart from the cards.
    Text(
        text = text,
        color = CrystalPalette.General.secondaryText.current
    )
}

// One added server (019's ServerItem, on the built cards): its card opens the server's details; its menu deletes it and, for a
// remote server, logs in again (any pending auth request is replaced by a new OAuth one, in one database change).
@Composable
private fun AddedMcpServerItem(server: UserMcpServer, i18n: I18n, navigator: Navigator) {
    // Delete is always the first entry, and Relogin is added second only when the config is one of
    // the two remote kinds.
    val menu = buildList {
        add(MenuItem(i18n.tr("Delete"), onClick = changeDatabase { server.delete() }))
        if (server.serverConfig is UserMcpServerConfig.RemoteConfig || server.serverConfig is UserMcpServerConfig.RemoteTemplateConfig) {
            add(MenuItem(i18n.tr("Relogin"), onClick = changeDatabase {
                // The current request is removed before the new one is made, so the two operations
                // happen in the same change, and with no current request the ?. skips the delete.
                RemoteServerAuthRequest.currentAuthRequest(server)?.delete()
                RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
            }))
        }
    }
    // A server without a template (a custom one) has no template info: its card shows its own title and the default image.
    ServerShortCard(
        server = server,
        templateInfo = server.findTemplate()?.info ?: McpServerTemplateInfo(null, null, null, null),
        onClick = { navigator.navigate(Screen.McpServerDetails(server.eid)) },
        menu = menu,
    )
}

// One template not added yet (019's TemplateItem, on the built cards): its card opens the template's details; a remote template
// is added with a pending OAuth login.
@Composable
private fun AvailableMcpServerItem(template: McpServerTemplate, navigator: Navigator) {
    // Both card kinds share this handler as onAdd, so pressing add only opens the template's
    // details screen, keyed by the template's eid.
    val showDetails = { navigator.navigate(Screen.McpServerDetails(template.eid)) }
    when (val config = template.config) {
        is McpServerTemplateConfig.Stdio -> TemplateInfoShortCard(template.templateId, template.info, onAdd = showDetails)
        is McpServerTemplateConfig.Remote -> {
            // The user server is looked up by the template id, and the request is null when no
            // such server exists or it has no current request.
            val request = UserMcpServer.userMcpServer(template.templateId)?.let { RemoteServerAuthRequest.currentAuthRequest(it) }
            HttpTemplateShortCard(
                templateId = template.templateId,
                templateInfo = template.info,
                onAdd = showDetails,
                loginStatus = when {
                    // No request gives EMPTY, a request whose error is set gives ERROR, and any
                    // other request gives IN_PROGRESS.
                    request == null -> LoginRequestStatus.EMPTY
                    request.error != null -> LoginRequestStatus.ERROR
                    else -> LoginRequestStatus.IN_PROGRESS
                },
                onLogin = changeDatabase {
                    // Logging in first creates the remote user server from the template id, then
                    // attaches an OAuth request to it in the same change.
                    val mcpServer = UserMcpServer.newRemote(template.templateId)
                    RemoteServerAuthRequest.new(mcpServer, RemoteServerRequestedAuth.OAuth)
                },
                onCancel = changeDatabase { request?.delete() },
            )
        }
    }
}
