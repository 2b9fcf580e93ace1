/*
 * Compose pieces that draw MCP server cards and the clients linked to them. A card shows an image
 * beside a title, a description in secondary text and actions supplied by the caller. A
 * collapsible section lists client links: while collapsed, its header shows a count of links in
 * each state, and once expanded it shows one row per link with a badge. Both views rank states the
 * same way (error first, then connected client, else connecting) and skip links with no
 * clientConnection.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.client.McpClient.Companion.client
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.image.internal.Image
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image as CrystalImage
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleSection
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Fixed square size for the card image.
 */
private val IMAGE_SIZE = DpSize(32.dp, 32.dp)

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ShortCard(title: String, description: String, image: Image, onClick: () -> Unit = {}, actionsSection: @Composable () -> Unit) {
    // The default onClick does nothing, so a card given no handler is clickable but inert.
    Card(onClick = onClick) {
        HorizontalZebra(2.unit) {
            CrystalImage(image, modifier = Modifier.size(IMAGE_SIZE))
            VerticalZebra(1.unit) {
                Text(title, style = MaterialTheme.typography.h3)
                Text(description, color = CrystalPalette.General.secondaryText.current, style = MaterialTheme.typography.body1)
                actionsSection()
            }
        }
    }
}

@Composable
private fun ConnectionsSection(links: Collection<McpHostServerLink>) {
    // Starts collapsed; remember keeps the flag across recompositions but resets it when the
    // section leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Singular only when the size is exactly one, so zero links reads "0 clients".
    val headerText = "This Toolbox provides connections to ${links.size} ${if (links.size == 1) "client" else "clients"}"
    CollapsibleSection(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        header = {
            HorizontalZebra(2.unit) {
                Text(headerText)
                // The per-state summary is only shown while the list itself is collapsed
                if (!expanded) {
                    StatesPanel(links)
                }
            }
        }
    ) {
        VerticalZebra(1.unit) {
            links.forEach { link ->
                val connection = link.clientConnection ?: return@forEach
                HorizontalZebra(1.unit) {
                    McpClientPane(presentation = link.clientPresentation())
                    // Takes the leftover width so the badge sits at the row's far end.
                    Spacer(Modifier.weight(1f))
                    // Error is checked before client, so a connection with both an error and a
                    // client shows Error.
                    if (connection.error != null) {
                        ErrorBadge("Error")
                    } else if (connection.client != null) {
                        ConnectedBadge("Connected")
                    } else {
                        ConnectingBadge("Connecting")
                    }
                }
            }
        }
    }
}

@Composable
fun McpClientPane(presentation: McpHostPresentation) {
    HorizontalZebra(1.unit) {
        // With no icon, only the name is shown.
        presentation.icon?.let {
            Icon(it)
        }
        Text(presentation.name)
    }
}

@Composable
private fun clientsText(count: Int): String = "$count ${if (count == 1) "client" else "clients"}"

@Composable
private fun ConnectedBadge(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text)
    }
}

@Composable
private fun ConnectingBadge(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text)
    }
}

@Composable
private fun ErrorBadge(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only this badge is tinted, using the theme's error color.
        Text(text, color = MaterialTheme.colors.error)
    }
}

@Composable
private fun StatesPanel(links: Collection<McpHostServerLink>) {
    // Counts are rebuilt from links on every recomposition, using the same ranking as the expanded
    // rows.
    var connecting = 0
    var connected = 0
    var error = 0
    links.forEach { link ->
        val clientConnection = link.clientConnection ?: return@forEach
        if (clientConnection.error != null) {
            error++
        } else if (clientConnection.client != null) {
            connected++
        } else {
            connecting++
        }
    }
    HorizontalZebra(1.unit) {
        // Only states with a nonzero count get a badge, so when every link lacks a connection the
        // row is empty.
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
}

// Prefers the presentation reported by the connected client, falls back to the one from the connection credentials.
private fun McpHostServerLink.clientPresentation(): McpHostPresentation {
    // Copying into a local val lets the is-check smart-cast it to Connected.
    val link = serverLink
    if (link is McpHostServerLink.Connected) {
        val connectedPresentation = link.resolvedClientInfo.presentation
        if (connectedPresentation != null) {
            return connectedPresentation
        }
    }

    val fallbackPresentation = clientConnection?.credentials
    // Throws IllegalArgumentException if there is no connection or no credentials.
    // ConnectionsSection only calls this for links whose clientConnection is set, so there only
    // missing credentials or a missing presentation can throw.
    requireNotNull(fallbackPresentation)
    val fallbackPresentationPresentation = fallbackPresentation.presentation
    requireNotNull(fallbackPresentationPresentation)
    return fallbackPresentationPresentation
}
