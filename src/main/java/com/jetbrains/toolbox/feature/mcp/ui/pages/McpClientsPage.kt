/*
 * Renders the MCP clients page: a header with a rescan link, an optional section for IntelliJ
 * tools reached through transient IntelliJ clients, then one row per client application sorted by
 * name. McpClientsPage finds which applications are active by matching each application's auth
 * against the auth values of current MCP server sessions, and passes that set to every row. Each
 * row shows the application's image, name, status indicators, a state-dependent action button and
 * a properties menu. Configuration actions create a new configuration request inside
 * changeDatabase, and they are offered only while currentRequest returns null for that
 * application.
 */
package com.jetbrains.toolbox.feature.mcp.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication.State.CONFIGURATION_ERROR
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication.State.CONFIGURED
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication.State.DETECTED
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationConfigurationRequest
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.station.comms.server.IntellijTransientClientApplication
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Builds a menu entry that draws the icon beside the text, and uses the plain text as its
 * accessible content.
 */
private fun MenuItemWithIcon(icon: ImageKey, text: String, onClick: () -> Unit): MenuItem {
    return MenuItem(
        onClick = onClick,
        accessibleContent = text,
        content = {
            HorizontalZebra(1.unit) {
                Icon(key = icon)
                Text(text)
            }
        }
    )
}

/**
 * Draws one application row; activeApplications comes from the page and decides whether the Active
 * status is shown.
 */
@Composable
private fun McpClientApplicationView(application: McpClientApplication, activeApplications: Set<McpClientApplication>) {
    val tr = LocalI18n.current
    HorizontalZebra(1.5.unit, verticalAlignment = Alignment.CenterVertically) {
        Image(
            application.image(),
            modifier = Modifier.size(32.dp)
        )
        Text(application.name(), fontWeight = FontWeight.SemiBold)
        if (activeApplications.contains(application)) {
            ConnectionStatus(ConnectionStatus.Active)
        }
        // The when covers every state, so adding a state to McpClientApplication forces a choice
        // here; only CONFIGURATION_ERROR adds an indicator.
        when (application.state) {
            CONFIGURATION_ERROR -> {
                ConnectionStatus(ConnectionStatus.Error)
            }

            DETECTED -> Unit
            CONFIGURED -> Unit
        }
        // Keyed on the application, so a new closed-menu state is created whenever the row is
        // composed for a different application.
        val menuOpen = remember(application) { mutableStateOf(false) }
        // The list is rebuilt on every composition: Disconnect appears only when auth is non-null,
        // and Configure again appears only when no configuration request is pending.
        val menuItems = buildList<MenuItem> {
            if (application.auth != null) add(
                MenuItemWithIcon(
                    icon = GenericImageKeys.Close,
                    text = "Disconnect from Toolbox MCP",
                    onClick = remember { {} }
                )
            )
            add(MenuSeparator())
            if (McpClientApplicationConfigurationRequest.currentRequest(application) == null) {
                add(
                    MenuItemWithIcon(
                        icon = GenericImageKeys.Restart,
                        text = "Configure again",
                        onClick = changeDatabase(remember(application) { { McpClientApplicationConfigurationRequest.new(application) } })
                    )
                )
            }
            // Drop the lone separator when there is nothing to separate
            if (this.size <= 2) {
                // The four possible cases are: no auth with a pending request gives one item, the
                // separator alone, so the list ends empty; Disconnect with a pending request, or
                // no auth with Configure again, gives two items, so the separator goes and one
                // entry remains; with both entries the size is 3 and the separator stays.
                removeIf { it is MenuSeparator }
            }
        }
        // The weighted spacer takes the free width, pushing the button and the menu to the right
        // edge of the row.
        Spacer(Modifier.weight(1f))
        // The primary button label follows the state, Configure for DETECTED and Retry
        // configuration for CONFIGURATION_ERROR, and the button is hidden while a request exists.
        when (application.state) {
            DETECTED -> {
                if (McpClientApplicationConfigurationRequest.currentRequest(application) == null) {
                    Button(
                        text = "Configure",
                        onClick = changeDatabase(remember(application) { { McpClientApplicationConfigurationRequest.new(application) } }),
                        primary = true,
                    )
                }
            }

            CONFIGURATION_ERROR -> {
                if (McpClientApplicationConfigurationRequest.currentRequest(application) == null) {
                    Button(
                        text = "Retry configuration",
                        onClick = changeDatabase(remember(application) { { McpClientApplicationConfigurationRequest.new(application) } }),
                        primary = true,
                    )
                }
            }

            CONFIGURED -> Unit
        }
        // Disabled when the separator pruning left no entries; menuOpen is passed in so the
        // expanded state survives recomposition.
        ItemMenu(
            tr.tr("Properties"), menuItems,
            enabled = menuItems.isNotEmpty(),
            contextExpandedState = menuOpen
        ) { _, _ ->
            Text(tr.tr("Properties"))
        }
    }
}

/**
 * Entry point of the page; toolManager is used only to resolve IntelliJ clients to tool state.
 */
@Composable
fun McpClientsPage(
    mcpClientApplications: McpClientApplications,
    toolManager: ToolManager
) {
    Island(
        Modifier.fillMaxSize(),
        PaddingValues(2.unit),
    ) {
        Column {
            val tr = LocalI18n.current
            Row(modifier = Modifier.padding(bottom = 2.unit)) {
                Text(
                    text = tr.tr("Available clients"),
                    color = CrystalPalette.General.secondaryText.current
                )

                Spacer(Modifier.weight(1f))
                // The click lambda is remembered per McpClientApplications instance, so it is
                // recreated only if a different instance is passed.
                Link(
                    text = tr.tr("Rescan clients"),
                    onClick = remember(mcpClientApplications) { { mcpClientApplications.scheduleDetection() } }
                )
            }
            val intellijClients = IntellijTransientClientApplication.all()
            // The lookup reruns only when the client list changes. Clients with no ideConnection,
            // no channel id from tryFindChannelId, or no entry in toolManager.state are dropped.
            val intellijTools = remember(intellijClients) {
                intellijClients.mapNotNull { client -> client.ideConnection?.let { toolManager.tryFindChannelId(it) } }
                    .mapNotNull { toolManager.state[it] }
            }.map {
                it.collectAsState().value.tool
            }
            // The IDE header and the tool list appear only when at least one client resolved to a
            // tool.
            if (intellijTools.isNotEmpty()) {
                HorizontalZebra(
                    1.5.unit,
                    modifier = Modifier.padding(bottom = 1.unit),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    jetBrainsIdesRow()
                }

                Row(
                    modifier = Modifier.padding(start = 4.unit, top = 1.unit, bottom = 2.unit),
                ) {
                    VerticalZebra(2.unit) {
                        IntellijToolList(intellijTools)
                    }
                }
            }
            val applications = McpClientApplication.all()
                .sortedBy { it.name() }
            // An application counts as active when its auth equals the auth of any current server
            // session.
            val serverSessions = McpServerSession.all().map { it.auth }
            val activeApplications = applications.filter { it.auth in serverSessions }.toSet()
            VerticalZebra(2.unit) {
                // Rows follow the name sort above, so their order does not depend on the order
                // returned by McpClientApplication.all().
                applications.forEach { McpClientApplicationView(it, activeApplications) }
            }
        }
    }
}

// The IntelliJ tools connected to the MCP server, one line each: the tool's name and its version.
@Composable
private fun IntellijToolList(tools: List<EphemeralTool>) {
    // Rows follow the order of the given list, which is the order of the IntelliJ clients returned
    // by all().
    tools.forEach { tool ->
        HorizontalZebra(1.unit) {
            Text(tool.toolName)
            SecondaryText(tool.versionName)
        }
    }
}
