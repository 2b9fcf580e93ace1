/*
 * Builds the Compose cards that list MCP server templates and user-configured servers. All short
 * cards go through ShortCard, with fallbacks for a title, description or image that the template
 * info leaves null, plus an action area wrapped in ServerItemActions. Full template cards go
 * through the private TemplateFullCard, which draws a shared header and then places a
 * type-specific body below it. Stdio and HTTP templates differ only in the short card's action
 * button and the full card's body. The user-server card reads its connection state during
 * composition and picks its action from that state.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private val IMAGE_SIZE = DpSize(30.dp, 30.dp)

@Composable
fun StdioTemplateShortCard(templateId: String, templateInfo: McpServerTemplateInfo, onAdd: () -> Unit) {
    ShortCard(
        title = templateInfo.title ?: templateId,
        description = templateInfo.description ?: "",
        image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onAdd,
        actionsSection = {
            ServerItemActions(menu = null) {
                BasicButton(
                    kind = Kind.Secondary,
                    size = Size.Small,
                    tooltip = { text("Add from template") },
                    onClick = onAdd
                ) {
                    Icon(res = "add.svg")
                }
            }
        })
}

@Composable
fun HttpTemplateShortCard(
    templateId: String, templateInfo: McpServerTemplateInfo,
    onAdd: () -> Unit,
    onLogin: () -> Unit
) {
    val i18n = LocalI18n.current
    ShortCard(
        title = templateInfo.title ?: templateId,
        description = templateInfo.description ?: "",
        image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onAdd,
        actionsSection = {
            ServerItemActions(menu = null) {
                StandardButton(
                    kind = Kind.Toolbox,
                    size = Size.Normal,
                    tooltip = { text("Log in to create") },
                    onClick = onLogin,
                    text = { text(i18n.translate("accounts.login")) }
                )
            }
        })
}

@Composable
fun StdioTemplateFullCard(
    templateId: String,
    templateInfo: McpServerTemplateInfo,
    templateConfig: McpServerTemplateConfig.Stdio
) {
    TemplateFullCard(
        templateId = templateId,
        templateInfo = templateInfo,
        content = {
            ServerTemplateConfigScreenItem(
                config = templateConfig,
                onChange = {}
            )
        }
    )
}

@Composable
fun HttpTemplateFullCard(
    templateId: String,
    templateInfo: McpServerTemplateInfo
) {
    TemplateFullCard(
        templateId = templateId,
        templateInfo = templateInfo,
        content = { Text("No template config is required for $templateId") }
    )
}

@Composable
fun NotFoundCard() {
    Text("Not found")
}


@Composable
private fun TemplateFullCard(
    templateId: String,
    templateInfo: McpServerTemplateInfo,
    content: @Composable () -> Unit
) {
    VerticalZebra(
        spacing = 1.5.unit,
        modifier = Modifier.padding(8.dp)
    ) {
        item {
            Card(backgroundColor = BackgroundColor.CARD, shape = RoundedCornerShape(8.dp)) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),

                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.width(30.unit),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                modifier = Modifier.size(
                                    30.unit
                                ),
                                image = templateInfo.image ?: Statics.MCP_DEFAULT_IMAGE
                            )
                        }

                        Column(modifier = Modifier.padding(horizontal = 1.5.unit)) {
                            Text(
                                text = templateInfo.title ?: templateId,
                                style = TextStyle(
                                    color = null, fontSize = null,
                                    fontWeight = FontWeight.Bold
                                )
                            )

                            Text(
                                text = templateInfo.description ?: "",
                                style = TextStyle(color = TextColor.SECONDARY, fontSize = FontSize.SMALL)
                            )
                        }
                    }

                    // The caller's content is composed last, below the header, inside the same
                    // padded column.
                    content()
                }
            }
        }
    }
}

@Composable
fun StdioServerShortCard(
    server: UserMcpServer,
    templateInfo: McpServerTemplateInfo?,
    onClick: () -> Unit,
    menu: List<MenuItem>? = emptyList()
) {
    val i18n = LocalI18n.current
    // The state is read once here, so every branch below works from the same value.
    val connectionState = server.connectionsState()

    ShortCard(
        title = server.title ?: templateInfo?.title ?: "Unknown",
        description = templateInfo?.description ?: "",
        image = templateInfo?.image ?: Statics.MCP_DEFAULT_IMAGE,
        onClick = onClick,
        actionsSection = {
            ServerItemActions(menu) {
                // Each state picks its own action: a connect button when the server was never
                // connected, and a green status icon with no click handler when connected. When
                // disconnected, an error-icon button starts a new connection attempt.
                when (connectionState) {
                    is ServerConnectionsState.NeverConnected -> {
                        // Enabled and loading are both tied to the inProgress flag, so this button
                        // is disabled exactly while it shows loading.
                        BasicButton(
                            kind = Kind.Secondary,
                            size = Size.Small,
                            enabled = !connectionState.inProgress,
                            loading = connectionState.inProgress,
                            tooltip = { text("Connect") },
                            onClick = {
                                server.connect()
                            }
                        ) {
                            Icon(res = "debugAnyInContext.svg")
                        }
                    }
                    is ServerConnectionsState.Connected -> {
                        Icon(
                            modifier = Modifier.padding(horizontal = 1.unit),
                            res = "debugRunCurrentStepGreen.svg",
                            tooltip = { text("Connected") }
                        )
                    }
                    is ServerConnectionsState.Disconnected -> {
                        // This branch calls the same server.connect() as the never-connected
                        // branch, with the same inProgress handling; only the tooltip and icon
                        // differ.
                        BasicButton(
                            kind = Kind.Secondary,
                            size = Size.Small,
                            tooltip = { text("Connection failed. Connect again") },
                            enabled = !connectionState.inProgress,
                            loading = connectionState.inProgress,
                            onClick = {
                                server.connect()
                            }
                        ) {
                            Icon(key = UiStatusErrorSmall)
                        }
                    }
                }
            }
        }
    )
}
