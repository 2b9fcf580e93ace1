/*
 * Renders one workspace as a clickable list item, along with a dialog for workspaces that can no
 * longer be found. Workspace puts the workspace into the action context and resolves its default
 * open method and its favorite and remove actions. It then builds a MiddleItem: existing items get
 * a favorite toggle and an actions menu, while missing ones get a remove button. The description
 * slot receives a WorkspacePresentation, which the full or compact description renders through the
 * private Context helper. Remembered flags for menu expansion, focus and dialog visibility are
 * shared between the item's callbacks and the dialog.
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
import androidx.compose.runtime.setValue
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
import com.jetbrains.toolbox.platform.workspace.checkExists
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
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The body runs inside WithActionContext, so the context read below carries
 * WorkspaceDataKeys.workspace, and every action presented or performed here targets this
 * workspace.
 */
@Composable
fun Workspace(
  workspace: WorkspaceEntity,
  itemContentPaddings: PaddingValues = DefaultGatewayMiddleItemContentPadding,
  modifier: Modifier = Modifier,
  description: @Composable ColumnScope.(WorkspacePresentation) -> Unit = { FullWorkspaceDescription(it) },
) = WithActionContext({ with(WorkspaceDataKeys.workspace, workspace) }) {
  val i18n = LocalI18n.current
  val context = LocalActionContext.current
  val scope = LocalActionScope.current

  // The same MutableState object is handed to ActionMenu, so a secondary click on the item and the
  // menu itself share one expanded flag.
  val contextMenuExpandedState = remember { mutableStateOf(false) }
  val itemInteractionSource = remember { MutableInteractionSource() }
  val isItemHovered by itemInteractionSource.collectIsHoveredAsState()
  // Drives both the "Selected" test tag and, together with hover, whether the favorite toggle is
  // shown for non-favorites.
  var hasItemFocus by remember { mutableStateOf(false) }
  var nonExistentDialogVisible by remember { mutableStateOf(false) }
  val size = ItemSize.M
  val title = workspace.title
  // Read once per composition for styling only; onClick does not rely on it and calls checkExists
  // again when clicked.
  val doesExist = workspace.exists
  val openMethods = WorkspaceOpenMethodEntity.findByWorkspaceId(workspace.id)
  // Only the first open method becomes the default. With no methods, or an id that resolves to no
  // action, defaultMethod is null: clicking an existing workspace then does nothing, and the
  // description shows no method line.
  val defaultMethod =
    openMethods.firstOrNull()?.let { defaultMethodId ->
      ActionEntity.byId(defaultMethodId.openMethodId.toActionId())?.action?.present(context)
    }
  // These are null when no action is registered under the id; a null favorite hides the toggle,
  // and a null remove makes the remove buttons do nothing.
  val favoriteAction = ActionEntity.byId(WorkspaceActions.favorite)?.action?.present(context)
  val removeAction = ActionEntity.byId(WorkspaceActions.remove)?.action?.present(context)

  val definitelyExistingWorkspaceId = workspace.id

  // The status is the latest one recorded for this workspace id, or null when there is none.
  val workspacePresentation =
    WorkspacePresentation(
      workspace,
      WorkspaceStatusEntity.lastOrNull(definitelyExistingWorkspaceId),
      defaultMethod?.presentation,
    )

  MiddleItem(
    title = {
      val titleColor =
        if (doesExist) {
          Color.Unspecified
        } else {
          CrystalPalette.General.secondaryText.current
        }
      ItemTitle(title, color = titleColor)
    },
    size = size,
    modifier =
      modifier.onSecondaryClick { contextMenuExpandedState.value = true }.onFocusChanged {
        // Counting focus on a descendant keeps the item active while the favorite button inside it
        // holds focus.
        hasItemFocus = it.isFocused || it.hasFocus
      }.let {
        // The test tag is applied only while focused, so tests can locate the selected item.
        if (hasItemFocus) {
          it.testTag("Selected")
        } else {
          it
        }
      },
    onClick = {
      scope.launch {
        // Existence is decided at click time inside the launched coroutine; a missing workspace
        // opens the dialog instead of running the default method.
        if (checkExists(workspace)) {
          defaultMethod?.let { ActionPerformer.Default.perform(it, scope, context) }
        } else {
          nonExistentDialogVisible = true
        }
      }
    },
    contentPadding = itemContentPaddings,
    interactionSource = itemInteractionSource,
    icon = { iconSize -> WorkspaceIcon(workspace, size = iconSize, deleted = !doesExist) },
    contextMenu = {
      if (!doesExist) {
        // For a missing workspace, the trailing area holds only this remove button; no favorite
        // toggle or actions menu is offered.
        val hint =
          i18n.tr(
            "Remove from Toolbox App. The project cannot be found. It may have been moved, deleted, or be located on a disconnected drive."
          )
        TooltipArea(hint) {
          IconButton(
            GenericImageKeys.close,
            contentDescription = hint,
            onClick = { removeAction?.let { ActionPerformer.Default.perform(it, scope, context) } },
          )
        }
      } else {
        // The item counts as active when it is hovered or when it or a descendant is focused.
        val isItemActive = isItemHovered || hasItemFocus

        // The favorite toggle is shown for favorites, or while the item is hovered or focused
        val favoritePresentation =
          favoriteAction?.presentation?.takeIf { workspace.favorite || isItemActive }
        favoritePresentation?.let { actionPresentation ->
          TooltipArea(localize(actionPresentation.name, i18n)) {
            // The button has its own interaction source, so its tint reacts to hovering or
            // focusing the button itself, not the whole item.
            val iconButtonInteractionSource = remember { MutableInteractionSource() }
            val isIconButtonHovered by iconButtonInteractionSource.collectIsHoveredAsState()
            val isIconButtonFocused by iconButtonInteractionSource.collectIsFocusedAsState()
            val isIconButtonActive = isIconButtonHovered || isIconButtonFocused

            IconButton(
              image =
                if (workspace.favorite) {
                  GenericImageKeys.favorite
                } else {
                  GenericImageKeys.favoriteOutlined
                },
              enabled = actionPresentation.enabled,
              tint =
                if (isIconButtonActive) {
                  CrystalPalette.General.primaryIcon.current
                } else {
                  CrystalPalette.General.secondaryIcon.current
                },
              interactionSource = iconButtonInteractionSource,
              onClick = { favoriteAction?.let { ActionPerformer.Default.perform(it, scope, context) } },
            )
          }
        }

        // Menu items are derived from all open methods, not only the default one.
        val actions = WorkspaceMenu.items(openMethods)
        ActionMenu(
          i18n.tr("Project actions"),
          actions = actions,
          expanded = contextMenuExpandedState,
        )
      }
    },
    description = { description(workspacePresentation) },
  )

  // The dialog is composed on every pass; nonExistentDialogVisible alone controls whether it
  // shows. Its remove option runs the same remove action as the close button.
  NonExistentWorkspaceDialog(
    isDialogVisible = nonExistentDialogVisible,
    workspacePath = workspace.location,
    onRemovePressed = {
      removeAction?.let { ActionPerformer.Default.perform(it, scope, context) }
    },
    onDismiss = { nonExistentDialogVisible = false },
  )
}

/**
 * Lays out a location line and, when a default method exists, a second line naming it, with 0.75
 * unit between them.
 */
@Composable
fun FullWorkspaceDescription(presentation: WorkspacePresentation) {
  val i18n = LocalI18n.current
  val workspace = presentation.workspace
  val method = presentation.method
  SpacedColumn(verticalGap = 0.75.unit) {
    // For example, a non-local environment named "dev" with no status and location "/p" yields
    // "dev /p". A status text, once localized, replaces the location but keeps the environment
    // prefix.
    val location = buildString {
      if (!workspace.environment.isLocal) {
        append(workspace.environment.name)
        append(" ")
      }
      append(presentation.status?.text?.let { localize(it, i18n) } ?: workspace.location)
    }
    Context(
      location,
      icon =
        if (workspace.environment.isLocal) {
          {
            Icon(
              image = GenericImageKeys.card,
              contentDescription = LocalI18n.current.trc(
                "Usually tooltip caption for an upcoming alternative, e.g. an alternative action in a dialog. As l10n specialist, make up your own translation of such a tooltip caption as you see fit",
                "Local",
              ),
            )
          }
        } else {
          null
        },
    )
    if (method != null) {
      Context(
        localize(method.name, i18n),
        icon = method.icon?.let { icon -> { ActionImage(icon, modifier = Modifier.size(2.unit)) } },
      )
    }
  }
}

/**
 * Packs everything into one line. The status text, or else the location, is shown beside the
 * method icon, with the method name as its tooltip.
 */
@Composable
fun CompactWorkspaceDescription(presentation: WorkspacePresentation) {
  val i18n = LocalI18n.current
  val workspace = presentation.workspace
  val method = presentation.method
  val location = presentation.status?.text?.let { localize(it, i18n) } ?: workspace.location
  Context(
    location,
    icon = {
      val name = method?.name?.let { localize(it, i18n) }
      TooltipArea(name) {
        // Without a method icon, the local image is shown instead, described by the workspace
        // title. The tooltip name is null when there is no method.
        method?.icon?.let { icon ->
          ActionImage(icon, modifier = Modifier.size(2.unit), contentDescription = name)
        } ?: run {
          Icon(
            image = GenericImageKeys.local,
            contentDescription = workspace.title,
            modifier = Modifier.size(2.unit),
          )
        }
      }
    },
  )
}

/**
 * With an icon, places it before the text in a row with a 0.75 unit gap, aligning both on their
 * baseline; without one, renders just the text.
 */
@Composable
private fun Context(text: String, modifier: Modifier = Modifier, icon: (@Composable () -> Unit)? = null) {
  if (icon != null) {
    SpacedRow(0.75.unit, modifier = modifier) {
      alignedByBaseline(
        baseline = {
          icon()
        },
      )
      Text(text, modifier = Modifier.alignByBaseline())
    }
  } else {
    Text(text)
  }
}
