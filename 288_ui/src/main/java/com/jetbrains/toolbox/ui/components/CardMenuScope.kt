/*
 * Keeps one list of menu items and shows it both through a kebab-button menu and through a context
 * menu placed at the cursor. The context menu appears only after openContextMenu sets the shared
 * expanded flag, and dismissing it clears that flag.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem

class CardMenuScope internal constructor() {
  /**
   * Read by Kebab and ContextMenu each time they compose. It can be set only from inside this
   * module.
   */
  internal var items: List<MenuItem> = emptyList()

  /**
   * Compose state, so changing it recomposes ContextMenu. It starts false, so nothing shows before
   * openContextMenu.
   */
  private val contextExpanded = mutableStateOf(false)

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
      onClose = onClose,
    )
  }

  @Composable
  fun ContextMenu(
    enabled: Boolean = true,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
  ) {
    CursorDropdownMenu(
      expanded = enabled && contextExpanded.value,
      onDismissRequest = { contextExpanded.value = false },
    ) {
      Menu(
        items = items,
        expanded = contextExpanded,
        onOpen = onOpen,
        onClose = onClose,
      )
    }
  }
}
