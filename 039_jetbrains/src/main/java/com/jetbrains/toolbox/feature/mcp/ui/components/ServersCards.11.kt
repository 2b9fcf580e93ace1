/*
 * Builds Compose pieces for a remote MCP server card. RemoteServerSection reads the view model's
 * URL and transport state and writes any new transport choice straight back to that state, which
 * then recomposes the selector. TemplateFullCardHeader shows a title with an optional description,
 * then optional version and developer text at the far end of the same row.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

@Composable
fun RemoteServerSection(
    viewModel: RemoteCustomServerCardViewModel,
) {
    VerticalZebra(1.unit) {
        Field {
            // The input receives the view model's url holder itself rather than its current value.
            StateValueInput(LocalI18n.current.tr("URL"), viewModel.url)
        }

        // collectAsState subscribes to the transport flow, so a new value recomposes this section
        // and the Select shows it.
        val transport by viewModel.transport.collectAsState()
        // Each label is paired with one transport constant, and Select marks the entry whose value
        // equals the current transport.
        val items = listOf(
            SelectItem("HTTP streaming", McpRemoteServerTransport.SHTTP),
            SelectItem("SSE", McpRemoteServerTransport.SSE),
        )

        Field {
            HorizontalZebra(1.unit) {
                Text("Protocol selector:")
                // Selecting an entry switches the remote transport of the view model
                Select(items, transport) {
                    viewModel.transport.value = it
                }
            }
        }
    }
}

@Composable
private fun TemplateFullCardHeader(
    title: String,
    description: String?,
    version: String?,
    developer: String?,
) {
    HorizontalZebra() {
        VerticalZebra(1.unit) {
            Text(
                text = title,
                style = MaterialTheme.typography.h2,
            )
            // A null description adds no text at all, so it leaves no empty line under the title.
            if (description != null) {
                Text(
                    text = description,
                    color = CrystalPalette.General.secondaryText.current,
                    style = MaterialTheme.typography.subtitle1,
                )
            }
        }

        // The weighted spacer takes the free width of the row, which pushes version and developer
        // to its end.
        Spacer(modifier = Modifier.weight(1f))

        HorizontalZebra(2.unit) {
            if (version != null) {
                Text(
                    text = version,
                    color = CrystalPalette.General.tertiaryText.current,
                    style = MaterialTheme.typography.body3,
                )
            }
            if (developer != null) {
                Text(
                    text = developer,
                    color = CrystalPalette.General.tertiaryText.current,
                    style = MaterialTheme.typography.body3,
                )
            }
        }
    }
}
