/*
 * Renders two MCP page sections: an island of the user's added servers and an island of available
 * server templates, each shown as cards in a two-column grid built by NonlazyGrid. A card click
 * navigates to an entity or template screen. Menu and add actions run changeDatabase blocks that
 * delete servers, create remote servers from templates or open OAuth auth requests. The available
 * section owns one boolean state that its header link sets and the custom-server dialog clears,
 * and the dialog enables its primary button from the active card view model's isValid flow.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.ui.AddServerFromTemplateScreen
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.Paste

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Composes every cell at once, not lazily, placing itemCount cells in rows of columns boxes.
 * columns must be positive because it is a divisor. Example: 5 items and 2 columns give 4 / 2 + 1
 * = 3 rows, and the last row holds index 4 plus one empty box.
 */
@Composable
private fun NonlazyGrid(
    columns: Int,
    itemCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    // A partially filled last row still counts as a row
    val rows = itemCount / columns + (if (itemCount.mod(columns) > 0) 1 else 0)

    Column(modifier) {
        for (rowId in 0 until rows) {
            // Row-major indexing: with 2 columns, row 2 starts at index 4.
            val firstIndex = rowId * columns

            Row(Modifier.padding(bottom = 1.unit)) {
                for (columnId in 0 until columns) {
                    val index = firstIndex + columnId

                    // Equal weights give every column the same width, empty trailing boxes
                    // included, so a partial last row stays aligned with full rows.
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        // Boxes past the last item stay empty instead of calling content with an
                        // out-of-range index.
                        if (index < itemCount) {
                            content(index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks the card from the server's config variant: both remote variants get Delete and Relogin
 * menu items, both stdio variants only Delete. Card info comes from the matching template and is
 * null when none is found.
 */
@Composable
private fun ServerItem(server: UserMcpServer) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val template = server.findTemplate()
    val info = template?.info

    when (server.serverConfig) {
        is UserMcpServerConfig.RemoteConfig,
        is UserMcpServerConfig.RemoteTemplateConfig -> {
            val onDelete = changeDatabase { delete(server) }
            // Any auth request currently open for the server is deleted before a fresh OAuth
            // request is created. With no current request, only the new one is made.
            val onRelogin = changeDatabase {
                RemoteServerAuthRequest.currentAuthRequest(server)?.let { authRequest ->
                    delete(authRequest)
                }
                RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
            }
            // Built during composition and captured by the click lambda, so a click only
            // navigates.
            val entityScreen = Screen.EntityScreen.create(server)
            HttpServerShortCard(
                server = server,
                serverInfo = info,
                onCardClick = { navigator.navigate(entityScreen) },
                menuItems = listOf(
                    MenuItem(i18n.tr("Delete"), onAction = onDelete),
                    MenuItem(i18n.tr("Relogin"), onAction = onRelogin),
                )
            )
        }

        is UserMcpServerConfig.StdioConfig,
        is UserMcpServerConfig.StdioTemplateConfig -> {
            val onDelete = changeDatabase { delete(server) }
            val entityScreen = Screen.EntityScreen.create(server)
            StdioServerShortCard(
                server = server,
                serverInfo = info,
                onCardClick = { navigator.navigate(entityScreen) },
                menuItems = listOf(MenuItem(i18n.tr("Delete"), onAction = onDelete)),
            )
        }
    }
}

/**
 * Both kinds of template navigate to the add-from-template screen on click. Only remote templates
 * also get onAdd, which creates the server directly and requests OAuth for it.
 */
@Composable
private fun TemplateItem(template: McpServerTemplate) {
    val navigator = LocalNavigator.current
    val info = template.info
    val templateId = template.templateId
    val templateScreen = AddServerFromTemplateScreen.create(template)
    when (template.config) {
        is McpServerTemplateConfig.Stdio -> StdioTemplateShortCard(
            templateId = templateId,
            serverInfo = info,
            onCardClick = { navigator.navigate(templateScreen) }
        )

        is McpServerTemplateConfig.Remote ->
            HttpTemplateShortCard(
                templateId = templateId,
                serverInfo = info,
                onCardClick = { navigator.navigate(templateScreen) },
                onAdd = changeDatabase {
                    // this is the changeDatabase receiver, passed so the new remote server is
                    // created inside the same change as its auth request.
                    val server = UserMcpServer.newRemote(this, templateId)
                    RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
                }
            )
    }
}

/**
 * The translated heading is used both as the visible header text and as the section's heading
 * argument. An empty list shows a centred placeholder instead of an empty grid.
 */
@Composable
fun AddedMcpServersSection(
    servers: List<UserMcpServer>,
) {
    Island(
        contentPadding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)
    ) {
        val heading = LocalI18n.current.tr("My Servers")
        CollapsibleSection(
            header = {
                Text(heading, color = CrystalPalette.General.secondaryText.current)
            },
            heading = heading,
            initiallyExpanded = true,
            contentPadding = PaddingValues(0.dp),
        ) {
            val i18n = LocalI18n.current
            if (servers.isNotEmpty()) {
                // Two columns; the grid hands each cell its index into servers.
                NonlazyGrid(2, servers.size, Modifier.fillMaxSize()) {
                    ServerItem(servers[it])
                }
            } else {
                Box(Modifier.fillMaxWidth().padding(2.unit), contentAlignment = Alignment.Center) {
                    EmptyListPlaceholder(i18n.tr("No servers added. Add one from the list below"))
                }
            }
        }
    }
}

/**
 * dialogVisibleState is remembered here and shared with the header link and the dialog. Because
 * the dialog is composed only while the state is true, its remembered mode, name and view model
 * are dropped when it closes and start fresh on reopen.
 */
@Composable
fun AvailableMcpServersSection(
    templates: List<McpServerTemplate>,
) {
    val dialogVisibleState = remember { mutableStateOf(false) }

    if (dialogVisibleState.value) {
        CreateNewServerDialog(dialogVisibleState)
    }

    Island(
        contentPadding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)
    ) {
        val i18n = LocalI18n.current
        val heading = i18n.tr("Available servers")
        CollapsibleSection(
            header = { AvailableSectionHeader(dialogVisibleState) },
            heading = heading,
            initiallyExpanded = true,
            contentPadding = PaddingValues(0.dp),
        ) {
            if (templates.isNotEmpty()) {
                // Same two-column layout as the added-servers section, indexed into templates.
                NonlazyGrid(2, templates.size, Modifier.fillMaxSize()) {
                    TemplateItem(templates[it])
                }
            } else {
                Box(Modifier.fillMaxWidth().padding(2.unit), contentAlignment = Alignment.Center) {
                    EmptyListPlaceholder(i18n.tr("No MCP Servers Templates Available"))
                }
            }
        }
    }
}

/**
 * The RowScope receiver lets the weighted Spacer take the free width, pushing the link to the end
 * of the header row.
 */
@Composable
private fun RowScope.AvailableSectionHeader(
    dialogVisibleState: MutableState<Boolean>,
) {
    val i18n = LocalI18n.current
    Text(i18n.tr("Available"), color = CrystalPalette.General.secondaryText.current)
    Spacer(Modifier.weight(1f))
    Link(i18n.tr("Add custom server")) {
        // Only opens the dialog; closing is left to the dialog's own actions.
        dialogVisibleState.value = true
    }
}

/**
 * Mode starts as Local.
 */
@Composable
private fun CreateNewServerDialog(
    dialogVisibleState: MutableState<Boolean>,
) {
    val i18n = LocalI18n.current
    val mode = remember { mutableStateOf(ServerMode.Local) }
    // Each when branch remembers its own view model. A branch that leaves composition forgets its
    // state, so switching Local to Remote and back creates a new local view model.
    val card: CustomServerCardViewModel = when (mode.value) {
        ServerMode.Local -> {
            // The scope is tied to this branch's composition and is cancelled when the branch or
            // the dialog leaves, so work the local view model starts in it ends with the dialog.
            val scope = rememberCoroutineScope()
            remember { LocalCustomServerCardViewModel(scope) }
        }
        ServerMode.Remote -> remember { RemoteCustomServerCardViewModel() }
    }

    HotkeyEffect(Paste) {
        println("Paste hotkey")
    }
    // Collected as Compose state, so a change in validity recomposes the dialog and toggles its
    // primary button.
    val isValid by card.isValid.collectAsState()
    // Both the primary and the dismiss action only set the shared state to false, which removes
    // the dialog from composition.
    Dialog(
        primaryButton = "Add Server",
        onPrimaryAction = { dialogVisibleState.value = false },
        enabled = isValid,
        onDismissAction = { dialogVisibleState.value = false },
        dismissButton = "Cancel",
        titleContent = { Text(i18n.tr("Add custom server"), modifier = Modifier.padding(DefaultFieldPaddings), style = MaterialTheme.typography.h2) },
        footerContent = {},
    ) {
        SpacedColumn(1.unit, Modifier.fillMaxWidth()) {
            // The name lives only in this composition, so it resets to empty whenever the dialog
            // is reopened.
            val nameState = remember { mutableStateOf(TextFieldValue("")) }

            Field(
                content = {
                    Input(
                        value = nameState.value,
                        modifier = Modifier.requiredWidth(356.dp),
                        placeholder = i18n.tr("Name"),
                        onChange = { nameState.value = it },
                    )
                },
            )

            // Writing mode recomposes the dialog, which swaps the card view model and the section
            // shown below.
            Field(
                label = { Text(LocalI18n.current.tr("Server Type")) },
                content = {
                    ToggleButtonGroup(
                        items = listOf(
                            ToggleButtonItem(ServerMode.Local, i18n.tr("Local")),
                            ToggleButtonItem(ServerMode.Remote, i18n.tr("Remote")),
                        ),
                        selectedValue = mode.value,
                        onSelectedValueChange = { mode.value = it },
                    )
                }
            )

            // The section is chosen from the view model's runtime type, which the when above ties
            // to the selected mode.
            when (card) {
                is LocalCustomServerCardViewModel -> LocalServerSection(card)
                is RemoteCustomServerCardViewModel -> RemoteServerSection(card)
            }
        }
    }
}

/**
 * Shared by both sections so empty-list messages use the same secondary text colour as the
 * headers.
 */
@Composable
private fun EmptyListPlaceholder(text: String) {
    Text(text, color = CrystalPalette.General.secondaryText.current)
}
