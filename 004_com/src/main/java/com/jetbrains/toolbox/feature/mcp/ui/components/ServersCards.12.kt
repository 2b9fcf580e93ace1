package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import org.jetbrains.crystal.Icon

// Row contents drawn inside HorizontalZebra by ConnectionsSection, ClientPane and StatesPanel.

// One connection row: the client on the left, its connection state badge on the right.
@Composable
private fun RowScope.ConnectionRowContent(link: McpHostServerLink, connection: McpClientConnection) {
    ClientPane(link.clientPresentation())
    // The weighted spacer fills the free width, pushing the badge to the right end.
    Spacer(Modifier.weight(1f))
    // Error wins over Connected: a connection with an error shows Error even if a client is
    // attached.
    if (connection.error != null) {
        ErrorBadge("Error")
    } else if (McpClient.getClient(connection) != null) {
        ConnectedBadge("Connected")
    } else {
        ConnectingBadge("Connecting")
    }
}

@Composable
private fun RowScope.ClientPaneContent(presentation: McpHostPresentation) {
    presentation.icon?.let { Icon(it) }
    Text(presentation.name)
}

// Shows one badge per state that has at least one client.
@Composable
private fun RowScope.StatesPanelContent(connecting: Int, connected: Int, error: Int) {
    // Zero counts draw no badge, so all zeros leave the panel empty.
    if (connecting > 0) {
        ConnectingBadge(clientsText(connecting))
    }
    if (connected > 0) {
        ConnectedBadge(clientsText(connected))
    }
    if (error > 0) {
        ErrorBadge(clientsText(error))
    }
}
