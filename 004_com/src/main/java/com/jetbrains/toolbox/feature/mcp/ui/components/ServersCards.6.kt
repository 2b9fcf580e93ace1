/*
 * Compose pieces that show an MCP server's connections: a collapsible "Active Connections"
 * section, a row with a client's icon and name, and colored badges that count errored, connected
 * and connecting clients. StatesPanel gets its counts from each link's clientConnection and from
 * whether McpClient.getClient finds a client for it. connectionsState applies similar tests to
 * each link to pick a ServerConnectionsState, checking errors first, then connecting, then any
 * links at all. andThenGoBack wraps a callback so that navigation to the "mcp" screen runs after
 * it.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.CrystalTypography

@Composable
private fun ConnectionsSection(links: Collection<McpHostServerLink>) {
    val i18n = LocalI18n.current
    val headerText = i18n.tr("Active Connections")
    // The expanded flag is remembered locally and starts false, so the section opens collapsed and
    // each toggle flips it; the same translated header text goes to both the header content and
    // CollapsibleSection.
    var expanded by remember { mutableStateOf(false) }
    CollapsibleSection(
        headerContent = {
            ConnectionsHeader(
                headerText = headerText,
                links = links,
                expanded = expanded
            )
        },
        headerText = headerText,
        expanded = expanded,
        onToggle = { expanded = !expanded }
    ) {
        ConnectionsContent(
            clients = links
        )
    }
}

@Composable
private fun ClientPane(presentation: McpHostPresentation) {
    HorizontalZebra(0.5.unit) {
        ClientPaneContent(presentation)
    }
}

@Composable
private fun ClientPaneContent(presentation: McpHostPresentation) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .padding(horizontal = 1.unit, vertical = 0.5.unit)
    ) {
        // The resource path is the presentation's icon with ".svg" appended, so an icon value of
        // "abc" loads "abc.svg".
        Image(
            painter = painterResource("${presentation.icon}.svg"),
            contentDescription = "MCP client",
            modifier = Modifier.size(1.5.unit)
        )
        Text(
            text = presentation.name,
            style = CrystalTypography.Regular.default.current.copy(
                color = CrystalPalette.Foreground.Regular.Default.current
            )
        )
    }
}

@Composable
private fun clientsText(count: Int): String {
    val i18n = LocalI18n.current
    // Passes the singular and plural templates, the count, and a "count" substitution that fills
    // the {{count}} placeholder.
    return i18n.trn(
        "{{count}} client",
        "{{count}} clients",
        count,
        "count" to count.toString()
    )
}

@Composable
private fun ConnectedBadge(badgeText: String) {
    // The three badges differ only in their text and background palette colors; each passes an
    // empty click handler and false.
    ConnectionStatus(
        CrystalPalette.Statuses.greenText.current,
        CrystalPalette.Statuses.greenBackground.current,
        badgeText,
        { },
        false
    )
}

@Composable
private fun ConnectingBadge(badgeText: String) {
    ConnectionStatus(
        CrystalPalette.Statuses.yellowText.current,
        CrystalPalette.Statuses.yellowBackground.current,
        badgeText,
        { },
        false
    )
}

@Composable
private fun ErrorBadge(badgeText: String) {
    ConnectionStatus(
        CrystalPalette.Statuses.redText.current,
        CrystalPalette.Statuses.redBackground.current,
        badgeText,
        { },
        false
    )
}

@Composable
private fun StatesPanel(
    links: Collection<McpHostServerLink>,
) {
    // Links without a client connection are not counted
    val clients = links.mapNotNull { it.clientConnection }

    // errors and clientsWithoutErrors split the same list, so each counted client falls into
    // exactly one of error, connected or connecting. With 5 links, one without a clientConnection,
    // one errored, two with a client found and one without, the panel shows 1 red, 2 green and 1
    // yellow.
    val errors = clients.count { it.error != null }
    val clientsWithoutErrors = clients.filter { it.error == null }

    val connected = clientsWithoutErrors.count { McpClient.getClient(it) != null }

    val connecting = clientsWithoutErrors.count { McpClient.getClient(it) == null }

    HorizontalZebra(1.unit) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.5.unit),
            modifier = Modifier.requiredWidthIn(min = 64.dp).fillMaxHeight()
        ) {
            // A zero count renders no badge, so if all three are zero the row is empty but still
            // at least 64dp wide.
            if (errors > 0)
                ErrorBadge(errors.toString())
            if (connected > 0)
                ConnectedBadge(connected.toString())
            if (connecting > 0)
                ConnectingBadge(connecting.toString())
        }
    }
}

@Composable
private fun <T> ((T) -> Unit).andThenGoBack(): (T) -> Unit {
    val navigator = LocalNavigator.current
    // Keyed on the receiver and the navigator, so a new wrapper is built only when either changes;
    // the original callback runs before the navigation.
    return remember(this, navigator) {
        {
            this.invoke(it)
            navigator.navigate(Screen.RhizomeBacked("mcp"))
        }
    }
}

private fun UserMcpServer.connectionsState(): ServerConnectionsState {
    val links = McpHostServerLink.hostServerLinks(this)
    // Errors win over connecting, and connecting wins over connected. Connected counts every link,
    // and no links gives Disconnected. Unlike StatesPanel, an error on the link itself also counts
    // here.
    return when {
        links.any { it.isError() } -> ServerConnectionsState.Error
        links.any { it.isConnecting() } -> ServerConnectionsState.Connecting
        links.isNotEmpty() -> ServerConnectionsState.Connected(links.size)
        else -> ServerConnectionsState.Disconnected
    }
}

/**
 * A link with no error and no clientConnection counts as connecting through the "?: true"
 * fallback, whereas StatesPanel leaves such links out.
 */
private fun McpHostServerLink.isConnecting(): Boolean =
    error == null && clientConnection?.let { it.error == null && McpClient.getClient(it) == null } ?: true

private fun McpHostServerLink.isError(): Boolean =
    error != null || clientConnection?.error != null

/**
 * Uses the host's own presentation first, then the protocol client's presentation, and falls back
 * to one named "Unknown".
 */
private fun McpHostServerLink.clientPresentation(): McpHostPresentation =
    host.presentation ?: host.getProtocolClientPresentation() ?: McpHostPresentation("Unknown")
