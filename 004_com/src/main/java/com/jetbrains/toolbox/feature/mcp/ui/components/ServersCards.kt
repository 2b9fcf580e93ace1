/*
 * Builds Compose cards for MCP server templates and for servers the user has added. Each short
 * card hands ShortCard a title, a description, an image and an action slot. When the template info
 * lacks a title, description or image, the card falls back to the template id, an empty string or
 * the default image. Full cards go through the private TemplateFullCard, which stacks a header,
 * the description and any content the caller passes in a VerticalZebra.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private val IMAGE_SIZE = DpSize(30.dp, 30.dp)
@Composable
fun StdioTemplateShortCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    onAdd: () -> Unit
) {
    // Tapping the card and pressing its Add button both call onAdd, so either one starts the same
    // add flow.
    ShortCard(
        title = templateInfo.title ?: templateId.value,
        description = templateInfo.description ?: "",
        image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onAdd,
        actionsSection = {
            Button(
                onClick = onAdd,
            ) {
                Text("Add")
            }
        }
    )
}
@Composable
fun HttpTemplateShortCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    onAdd: () -> Unit,
    onLogin: () -> Unit
) {
    val i18n = LocalI18n.current
    // A tap on the card body calls onAdd, while the only button calls onLogin. Its label is looked
    // up through i18n with the "auth" context.
    ShortCard(
        title = templateInfo.title ?: templateId.value,
        description = templateInfo.description ?: "",
        image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onAdd,
        actionsSection = {
            Button(
                onClick = onLogin,
            ) {
                Text(i18n.pgettext("auth", "action.login"))
            }
        }
    )
}
@Composable
fun StdioTemplateFullCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    templateConfig: McpServerTemplateConfig.Stdio
) {
    TemplateFullCard(
        templateId = templateId,
        templateInfo = templateInfo,
        content = {
            Button({}) {
                Text("Install")
            }

        }
    )
}
@Composable
fun HttpTemplateFullCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo
) {
    // Passes no extra content, so the card shows only the header and the description.
    TemplateFullCard(
        templateId = templateId,
        templateInfo = templateInfo,
        content = {}
    )
}
@Composable
fun NotFoundCard() {
    Text("Not found")
}
@Composable
private fun TemplateFullCard(
    templateId: DxtServerId,
    templateInfo: McpServerTemplateInfo,
    content: @Composable () -> Unit
) {
    VerticalZebra(
        spacing = 1.5.unit,
        modifier = Modifier.padding(8.dp),
    ) {
        // The image goes in unchanged and may be null, whereas the short cards swap in
        // Statics.MCP_DEFAULT_IMAGE.
        FullCardHeader(
            modifier = Modifier.fillMaxWidth(),
            image = templateInfo.image,
            title = templateInfo.title ?: templateId.value
        )
        Text(templateInfo.description ?: "")
        content()
    }
}
@Composable
fun StdioServerShortCard(
    server: UserMcpServer,
    templateInfo: McpServerTemplateInfo?,
    onClick: () -> Unit,
    menu: List<MenuItem> = emptyList()
) {
    val i18n = LocalI18n.current
    val connectionState = server.connectionsState()
    ShortCard(
        title = server.title ?: templateInfo?.title ?: "Unknown",
        description = templateInfo?.description ?: "",
        image = templateInfo?.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onClick,
        actionsSection = {
            if (menu.isNotEmpty()) {
                MenuDropdownButton(
                    title = "mcp.card.action",
                    entries = menu
                )
            }
        }
    )
}
