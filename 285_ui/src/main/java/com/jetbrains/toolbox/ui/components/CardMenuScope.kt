/*
 * Keeps one list of menu items that both a kebab menu and a cursor-positioned context menu render.
 * The context menu's visibility is a Compose state flag: openContextMenu sets it, which recomposes
 * ContextMenu to show the dropdown, and dismissal clears it. ContextMenu must be composed for
 * openContextMenu to show anything.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem

/**
 * Scope for composing a card context (cursor) menu and kebab menu.
 * [openContextMenu] opens the cursor menu.
 */
class CardMenuScope {
  private val contextExpanded: MutableState<Boolean> = mutableStateOf(false)
  /**
   * This is a plain var, not Compose state, so reassigning it does not by itself recompose Kebab
   * or ContextMenu.
   */
  internal var items: List<MenuItem> = listOf()

  fun openContextMenu() {
    contextExpanded.value = true
  }

  @Composable
  fun Kebab(
    modifier: Modifier = Modifier,
    tooltip: LocalizableString? = null,
    accessibleContent: LocalizableString? = tooltip,
    enabled: Boolean = true,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
  ) {
    CardMenu(
      items = items,
      modifier = modifier,
      tooltip = tooltip,
      accessibleContent = accessibleContent,
      enabled = enabled,
      onOpen = onOpen,
      onClose = onClose
    )
  }

  @Composable
  fun ContextMenu(
    enabled: Boolean = true,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
  ) {
    // When enabled is false the menu stays hidden but the flag is not cleared, so enabling again
    // reopens it.
    CursorDropdownMenu(
      expanded = enabled && contextExpanded.value,
      onDismissRequest = { contextExpanded.value = false }
    ) {
      Menu(
        items = items,
        onMenuOpen = onOpen,
        onMenuClose = onClose,
        dismiss = contextExpanded
      )
    }
  }
}
