/*
 * Builds a Rename/Delete menu for chat history entries and a variant shown at the pointer
 * position. The pointer variant puts ChatHistoryMenu inside a CursorDropdownMenu and passes both
 * the same caller-owned MutableState.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit

/**
 * When expandedState is omitted, a remembered state is created for this call site, so it survives
 * recomposition but the caller cannot read or set it.
 */
@Composable
internal fun ChatHistoryMenu(
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onRenameRequest: () -> Unit,
  onDeleteRequest: () -> Unit,
  expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
  anchor: @Composable () -> Unit = {},
) {
  Menu(
    listOf(
      MenuItem(
        text = "Rename",
        onClick = onRenameRequest,
      ),
      MenuSeparator(),
      MenuItem(
        text = "Delete",
        onClick = onDeleteRequest,
      ),
    ),
    modifier = modifier,
    enabled = enabled,
    expandedState = expandedState,
    indication = rememberDefaultIndication(0.5.unit),
    anchor = anchor,
  )
}

@Composable
internal fun ChatHistoryContextMenu(
  expandedState: MutableState<Boolean>,
  modifier: Modifier = Modifier,
  onDismissRequest: () -> Unit,
  onRenameRequest: () -> Unit,
  onDeleteRequest: () -> Unit,
) {
  // Visibility follows expandedState.value, and dismissal only calls onDismissRequest, so the
  // caller must set the state to false there.
  CursorDropdownMenu(
    expanded = expandedState.value,
    onDismissRequest = onDismissRequest,
  ) {
    // The empty anchor leaves placement to the cursor dropdown.
    ChatHistoryMenu(
      modifier = modifier,
      onRenameRequest = onRenameRequest,
      onDeleteRequest = onDeleteRequest,
      expandedState = expandedState,
      anchor = {},
    )
  }
}
