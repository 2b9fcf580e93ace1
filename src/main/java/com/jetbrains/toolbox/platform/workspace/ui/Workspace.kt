/*
 * Shows one workspace as a Compose list row with a title, an icon, a favorite toggle, a project
 * actions menu and a description slot. Workspace puts the workspace into the action context, finds
 * its open methods and actions, and builds a WorkspacePresentation for the description lambda.
 * That lambda defaults to CompactWorkspaceDescription, and FullWorkspaceDescription is the
 * alternative. A click opens the workspace with its first open method, or shows
 * NonExistentWorkspaceDialog when the workspace is gone; the dialog and the close button both run
 * the same remove action. Both descriptions lay out their lines through the private Context
 * helper.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceMenu
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.toActionId
import com.jetbrains.toolbox.ui.actions.ActionImage
import com.jetbrains.toolbox.ui.actions.ActionMenu
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Draws the row for one workspace, and the dialog for a missing workspace, which is composed next
 * to the row whether or not it is visible.
 */
@Composable
fun Workspace(
    workspace: WorkspaceEntity,
    itemContentPaddings: PaddingValues = DefaultGatewayMiddleItemContentPadding,
    modifier: Modifier = Modifier,
    description: @Composable (ColumnScope.(WorkspacePresentation) -> Unit) = {
        CompactWorkspaceDescription(it)
    },
) {
    // The lambda adds the workspace under WorkspaceDataKeys.workspace, so actions presented or
    // performed inside this block can reach it.
    WithActionContext({ this.with(WorkspaceDataKeys.workspace, workspace) }) {
        val i18n = LocalI18n.current
        val context = LocalActionContext.current
        val scope = LocalActionScope.current
        // The same state object is opened by a secondary click on the row and handed to
        // ActionMenu, so a right-click opens the project actions menu.
        val contextMenuExpandedState = remember { mutableStateOf(false) }
        val itemInteractionSource = remember { MutableInteractionSource() }
        val isItemHovered by itemInteractionSource.collectIsHoveredAsState()
        // Set from onFocusChanged; hasFocus also counts focus on a child, such as the favorite
        // button, so the row stays active while focus is inside it.
        val hasItemFocus = remember { mutableStateOf(false) }
        val nonExistentDialogVisible = remember { mutableStateOf(false) }

        val title = workspace.title
        val exists = workspace.exists
        // Order matters: the first entry is the default open method. With an empty list,
        // defaultMethod is null and clicking an existing workspace does nothing.
        val openMethods = WorkspaceOpenMethodEntity.findByWorkspaceId(workspace.id)
        // Each step (id mapping, entity lookup, action, present) may yield null, and any null
        // makes the whole default method null.
        val defaultMethod = openMethods.firstOrNull()?.let { ActionEntity.byId(it.openMethodId.toActionId())?.action?.present(context) }
        // If either lookup fails, the matching button or callback below does nothing; a null
        // removePerform turns both the close button and the dialog's remove into no-ops.
        val favoritePerform = ActionEntity.byId(WorkspaceActions.favorite)?.action?.present(context)
        val removePerform = ActionEntity.byId(WorkspaceActions.remove)?.action?.present(context)

        // status is the last status entry recorded for this workspace id, or null if there is
        // none.
        val presentation = WorkspacePresentation(
            workspace = workspace,
            status = WorkspaceStatusEntity.lastOrNull(workspace.id),
            method = defaultMethod?.presentation,
        )

        // Shadows the parameter so the extra handlers wrap the caller's modifier. The "Selected"
        // test tag is present only while the row or a child has focus.
        val modifier = modifier
            .onSecondaryClick { contextMenuExpandedState.value = true }
            .onFocusChanged { hasItemFocus.value = it.isFocused || it.hasFocus }
            .let { if (hasItemFocus.value) it.testTag("Selected") else it }

        MiddleItem(
            title = {
                ItemTitle(
                    title,
                    titleTextColor = if (exists) {
                        // Unspecified keeps the default title color; missing workspaces are dimmed
                        // with the secondary text color.
                        Color.Unspecified
                    } else CrystalPalette.General.secondaryText.current
                )
            },
            size = ItemSize.M,
            modifier = modifier,
            onClick = {
                scope.launch {
                    // Open with the default method, or report a workspace that no longer exists
                    if (workspace.exists) {
                        // Reads workspace.exists at click time rather than the exists value
                        // captured during composition.
                        defaultMethod?.let { ActionPerformer.Default.perform(it, scope, context) }
                    } else {
                        nonExistentDialogVisible.value = true
                    }
                }
            },
            contentPadding = itemContentPaddings,
            interactionSource = itemInteractionSource,
            icon = {
                WorkspaceIcon(
                    workspace = workspace,
                    size = it,
                    deleted = !exists,
                )
            },
            action = {
                if (!exists) {
                    // The same text serves as the tooltip and as the close button's content
                    // description.
                    val hint = i18n.tr("Remove from Toolbox App. The project cannot be found." +
                            " It may have been moved, deleted, or be located on a disconnected drive.")
                    TooltipArea(
                        tooltip = {
                            Text(hint)
                        }
                    ) {
                        IconButton(
                            GenericImageKeys.Close,
                            contentDescription = hint,
                            onClick = { removePerform?.let { ActionPerformer.Default.perform(it, scope, context) } }
                        )
                    }
                } else {
                    // The row counts as active while the pointer hovers it or focus is inside it.
                    val isItemActive = isItemHovered || hasItemFocus.value
                    // The favorite button appears when the workspace is already a favorite, or
                    // while the row is active. An unfavored row shows it only on hover or focus.
                    favoritePerform?.presentation
                        ?.takeIf { workspace.favorite || isItemActive }
                        ?.let { toggleFavorite ->
                            TooltipArea(
                                tooltip = {
                                    Text(toggleFavorite.name.localize(i18n))
                                },
                            ) {
                                // A separate interaction source makes the tint follow hover and
                                // focus on the button itself, not on the whole row.
                                val buttonInteractionSource = remember { MutableInteractionSource() }
                                val isButtonHovered by buttonInteractionSource.collectIsHoveredAsState()
                                val isButtonFocused by buttonInteractionSource.collectIsFocusedAsState()
                                val isButtonActive = isButtonHovered || isButtonFocused

                                IconButton(
                                    key = if (workspace.favorite) {
                                        GenericImageKeys.Favorite
                                    } else {
                                        GenericImageKeys.FavoriteOutlined
                                    },
                                    enabled = toggleFavorite.enabled,
                                    interactionSource = buttonInteractionSource,
                                    tint = if (isButtonActive) {
                                        CrystalPalette.General.primaryIcon.current
                                    } else {
                                        CrystalPalette.General.secondaryIcon.current
                                    },
                                    onClick = {
                                        ActionPerformer.Default.perform(favoritePerform, scope, context)
                                    }
                                )
                            }
                        }

                    // The menu entries are built from the workspace's open methods, so every
                    // method, not only the default, can be chosen here.
                    val actions = WorkspaceMenu.items(openMethods)
                    ActionMenu(
                        tooltip = i18n.tr("Project actions"),
                        items = actions,
                        contextExpandedState = contextMenuExpandedState,
                    )
                }
            },
            description = { description.invoke(this, presentation) }
        )
        // Visibility comes only from nonExistentDialogVisible, which a click on a missing
        // workspace sets. Dismissing clears it; remove runs the same action as the row's close
        // button.
        NonExistentWorkspaceDialog(
            visible = nonExistentDialogVisible.value,
            path = workspace.location,
            onRemove = {
                removePerform?.let { ActionPerformer.Default.perform(it, scope, context) }
            },
            onDismiss = { nonExistentDialogVisible.value = false },
        )
    }
}

/**
 * Lays out up to two lines: where the workspace lives or its status, and then the default open
 * method if one is known.
 */
@Composable
fun FullWorkspaceDescription(
    presentation: WorkspacePresentation,
) {
    val i18n = LocalI18n.current
    val workspace = presentation.workspace
    val method = presentation.method

    SpacedColumn(gap = 0.75.unit) {
        Context(
            buildString {
                // For a non-local environment the environment name and a space come first. For
                // example, an environment named "wsl" with no status gives "wsl " followed by the
                // location.
                if (!workspace.environment.isLocal) {
                    append(workspace.environment.name)
                    append(" ")
                }

                // Status text replaces the location when present; otherwise the location is
                // appended.
                presentation.status?.text
                    ?.let { append(it.localize(i18n)) }
                    ?: append(workspace.location)
            },
            icon = if (workspace.environment.isLocal) {
                {
                    Icon(GenericImageKeys.Local, contentDescription = "environment")
                }
            } else null,
        )
        // The method line is skipped when no default open method was resolved.
        if (method != null) {
            val name = method.name.localize(i18n)
            Context(
                name,
                icon = method.icon?.let {
                    { ActionImage(it, modifier = Modifier.size(2.unit)) }
                },
            )
        }

    }
}

/**
 * Packs everything into one line: status text or location, led by the method icon with the method
 * name as its tooltip.
 */
@Composable
fun CompactWorkspaceDescription(
    presentation: WorkspacePresentation,
) {
    val i18n = LocalI18n.current
    val workspace = presentation.workspace
    val method = presentation.method
    val status = presentation.status

    // An icon lambda is always passed, so this line always uses Context's row layout.
    Context(status?.text?.let { it.localize(i18n) } ?: workspace.location,
        icon = {
            val name = method?.name?.let { it.localize(i18n) }
            TooltipArea(
                tooltip = name?.let { { Text(it) } },
            ) {
                // Falls back to the Local icon, described by the workspace title, when the method
                // has no icon or there is no method at all.
                val icon = method?.icon
                if (icon != null) {
                    ActionImage(
                        icon,
                        contentDescription = name,
                        modifier = Modifier.size(2.unit),
                    )
                } else {
                    Icon(
                        GenericImageKeys.Local,
                        contentDescription = workspace.title,
                        modifier = Modifier.size(2.unit),
                    )
                }
            }
        })
}

/**
 * Shows a text line with an optional leading icon.
 */
@Composable
private fun Context(
    text: String,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null
) {
    // With an icon, the icon and text are aligned on a shared baseline in a spaced row; without
    // one, a plain Text is drawn.
    if (icon != null) {
        SpacedRow(modifier = modifier, gap = 0.75.unit) {
            alignedByBaseline {
                icon.invoke()
            }
            Text(text, modifier = Modifier.alignByBaseline())
        }
    } else {
        Text(text)
    }
}
