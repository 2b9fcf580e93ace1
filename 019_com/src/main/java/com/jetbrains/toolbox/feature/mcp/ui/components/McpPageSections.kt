/*
 * Renders the MCP page's two collapsible sections: servers the user has added and templates
 * available to add. Each item picks a stdio or HTTP short card from its config kind; details links
 * navigate to the details screen by entity id, and delete, relogin and add actions run as database
 * changes through changeDatabase. The available section owns a remembered boolean that its header
 * link sets to true and the dialog's OK and Cancel reset, so the dialog is composed only while
 * that flag is true. Inside the dialog, a remembered mode state selects a local or a remote view
 * model.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Paste
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

// Lays out all items eagerly, row by row, with a fixed number of equally weighted columns.
@Composable
private fun NonlazyGrid(
    columns: Int,
    itemCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable (index: Int) -> Unit,
) {
    Column(modifier = modifier) {
        // Rounds up so a partly filled last row still gets a row, e.g. 5 items in 2 columns gives
        // 2 + 1 = 3 rows; columns must be greater than zero because it is the divisor.
        val rows = itemCount / columns + if (itemCount.mod(columns) > 0) 1 else 0
        (0 until rows).forEach { rowId ->
            val firstIndex = rowId * columns
            // Each row, including the last, gets 1.unit of bottom padding as spacing.
            Row(modifier = Modifier.padding(bottom = 1.unit)) {
                (0 until columns).forEach { columnId ->
                    val index = firstIndex + columnId
                    // Every cell gets weight 1f, and cells past itemCount are still laid out
                    // empty, so the items in a short last row keep the same width as those above,
                    // e.g. 5 items in 2 columns leaves index 5 as an empty box.
                    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // Only trailing cells of the last row fail this check.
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
 * Shows one added server as an HTTP or stdio card, depending on its config, with a menu of
 * database actions.
 */
@Composable
private fun ServerItem(
    server: UserMcpServer
) {
    val localI18n = LocalI18n.current
    val navigator = LocalNavigator.current

    // May be null, in which case the card receives null info.
    val mcpServerTemplate = server.findTemplate()

    // Both remote variants get the same card and menu, and both stdio variants get theirs, so the
    // when covers each of the four config kinds.
    when (val serverConfig = server.serverConfig) {
        is UserMcpServerConfig.RemoteConfig, is UserMcpServerConfig.RemoteTemplateConfig -> {
            val menu = listOf(
                MenuItem(
                    text = localI18n.tr("Delete"),
                    onClick = changeDatabase { server.delete() },
                ),
                MenuItem(
                    text = localI18n.tr("Relogin"),
                    onClick = changeDatabase {
                        // Deletes the current auth request, if there is one, before creating a new
                        // OAuth request, all in the same database change.
                        RemoteServerAuthRequest.currentAuthRequest(server)?.delete()
                        RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
                    }
                )

            )
            HttpServerShortCard(
                server = server,
                info = mcpServerTemplate?.info,
                showDetails = { navigator.navigate(Screen.McpServerDetails(server.eid)) },
                items = menu
            )
        }
        is UserMcpServerConfig.StdioConfig, is UserMcpServerConfig.StdioTemplateConfig -> {
            // Stdio servers only offer Delete, since relogin is tied to remote authentication.
            val menu = listOf(
                MenuItem(
                    text = localI18n.tr("Delete"),
                    onClick = changeDatabase { server.delete() },
                )
            )
            StdioServerShortCard(
                server = server,
                info = mcpServerTemplate?.info,
                showDetails = { navigator.navigate(Screen.McpServerDetails(server.eid)) },
                items = menu
            )
        }
    }
}

/**
 * Shows one template as a card; only remote templates get an add action.
 */
@Composable
private fun TemplateItem(
    template: McpServerTemplate,
) {
    val navigator = LocalNavigator.current
    val templateId = template.templateId

    when (val config = template.config) {
        is McpServerTemplateConfig.Stdio -> {
            // The stdio card gets no add action, only a details link.
            StdioTemplateShortCard(
                name = templateId,
                info = template.info,
                showDetails = { navigator.navigate(Screen.McpServerDetails(template.eid)) }
            )
        }

        is McpServerTemplateConfig.Remote -> {
            HttpTemplateShortCard(
                name = templateId,
                info = template.info,
                showDetails = { navigator.navigate(Screen.McpServerDetails(template.eid)) },
                addToWorkspace = changeDatabase {
                    // The changeDatabase receiver is passed as this to create the remote server
                    // from the template id; an OAuth request is then created at once, so adding a
                    // remote template starts its login.
                    val mcpServer = UserMcpServer.newRemote(this, templateId)
                    RemoteServerAuthRequest.new(mcpServer, RemoteServerRequestedAuth.OAuth)
                }
            )
        }
    }
}

/**
 * Wraps the user's servers in an expandable section whose header and body are built from the
 * localized "My Servers" title and the list.
 */
@Composable
fun AddedMcpServersSection(
    servers: List<UserMcpServer>
) {
    Island(padding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)) {
        val text = LocalI18n.current.tr("My Servers")
        CollapsibleSection(
            name = text,
            isExpendable = true,
            padding = PaddingValues(0.dp),
            header = { addedServersHeader(text) },
            content = { addedServersBody(servers) }
        )
    }
}

/**
 * Owns the add-server dialog's visibility and wraps the templates in an expandable section.
 */
@Composable
fun AvailableMcpServersSection(
    templates: List<McpServerTemplate>
) {
    // Remembered across recompositions; the header link sets it to true, and the dialog's OK and
    // Cancel set it back to false.
    val addCustomServerDialogVisible = remember { mutableStateOf(false) }

    // The dialog sits outside the Island and is composed only while the flag is true.
    if (addCustomServerDialogVisible.value) {
        CreateNewServerDialog(addCustomServerDialogVisible)
    }

    Island(padding = PaddingValues(1.5.unit, 1.unit, 1.unit, 1.unit)) {
        val localI18n = LocalI18n.current
        CollapsibleSection(
            name = localI18n.tr("Available servers"),
            isExpendable = true,
            padding = PaddingValues(0.dp),
            header = { AvailableSectionHeader(addCustomServerDialogVisible) },
            content = { availableServersBody(templates, localI18n) }
        )
    }
}

@Composable
private fun RowScope.AvailableSectionHeader(
    addCustomServerDialogVisible: MutableState<Boolean>
) {
    val localI18n = LocalI18n.current
    Text(localI18n.tr("Available"), color = CrystalPalette.General.secondaryText.current)
    Spacer(Modifier.weight(1f, true))
    // Only opens the dialog; the dialog itself clears the flag.
    Link(localI18n.tr("Add custom server"), onClick = { addCustomServerDialogVisible.value = true })
}

@Composable
private fun CreateNewServerDialog(
    dialogVisibleState: MutableState<Boolean>
) {
    val localI18n = LocalI18n.current

    // Starts in Local mode each time the dialog enters composition.
    val localServerMode = remember { mutableStateOf<ServerMode>(ServerMode.Local) }
    // Each branch remembers its own view model. Leaving a branch drops its remembered value, so
    // switching modes and back builds a new view model, and the local one's coroutine scope ends
    // when the dialog leaves composition.
    val viewModel = when (localServerMode.value) {
        ServerMode.Local -> {
            val scope = rememberCoroutineScope()
            remember { LocalCustomServerCardViewModel(scope) }
        }
        ServerMode.Remote -> remember { RemoteCustomServerCardViewModel() }
    }

    val clipboard = LocalClipboard.current

    HotkeyEffect(Paste) {
        println("Paste hotkey")
    }

    // The view model's validity flow is collected as state and passed to the Dialog as its
    // validation result.
    val isValid by viewModel.isValid().collectAsState()

    // OK and Cancel both only hide the dialog by resetting the shared flag.
    Dialog(
        title = "Add Server",
        validationResult = isValid,
        onOk = { dialogVisibleState.value = false },
        cancelText = "Cancel",
        onCancel = { dialogVisibleState.value = false },
        render = {
            Text(
                text = localI18n.tr("Add custom server"),
                style = MaterialTheme.typography.h2,
                modifier = Modifier.padding(DefaultFieldPaddings)
            )
        },
        renderBody = {
            VerticalZebra(
                indent = 1.unit,
                modifier = Modifier.fillMaxWidth()
            ) { color ->
                Island(color = color) { studioSwitcher(localServerMode) }
                // The body receives the same mode state as the switcher above it, so a mode change
                // there recomposes the view model choice.
                Island(color = color) { createNewServerDialogBody(viewModel, localI18n, localServerMode) }
            }
        }
    )
}

/**
 * Plain text in the secondary color, for sections with nothing to list.
 */
@Composable
private fun EmptyListPlaceholder(text: String) {
    Text(text, color = CrystalPalette.General.secondaryText.current)
}
