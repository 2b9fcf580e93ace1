/*
 * Renders a scrollable autocomplete dropdown from a list of combobox items. Each item becomes a
 * group header, a selectable value, a divider or an action row. Clicks and deletions go back
 * through the callbacks the caller passes in.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.dropdownMenuInset
import org.jetbrains.crystal.dropdownMenuVerticalPadding
import org.jetbrains.crystal.theme.MenuStyle

@Composable
private fun ColumnScope.ListAutocompleteContent(
  items: List<ComboboxItem>,
  maxHeight: Dp,
  menuStyle: MenuStyle,
  selectedItemIndex: Int,
  filter: String,

  onItemDelete: (ComboboxItem.Value) -> Unit,
  onItemClick: (ComboboxItem) -> Unit
) {
  // With no items nothing is emitted, not even an empty scroll container.
  if (items.isEmpty()) return
  // The list height is the allowed maximum minus the menu inset and the vertical padding on both
  // sides. For example, 300.dp minus an 8.dp inset and 2 × 4.dp padding gives 284.dp.
  ScrollableDropdownContent(
    maxDropdownHeight = maxHeight - dropdownMenuInset - dropdownMenuVerticalPadding * 2,
    modifier = Modifier.padding(menuStyle.paddingValues)
  ) {
    // The index counts groups and dividers too, so selectedItemIndex must be a position in the
    // full list.
    items.forEachIndexed { index, item ->
      key(item.text) {
        val isSelectedItem = (index == selectedItemIndex)
        when (item) {
          is ComboboxItem.Group -> {
            // A group without an action gets a null click handler. Remembering by action keeps the
            // lambda the same across recompositions.
            AutocompleteGroup(
              text = item.text,
              icon = item.action?.icon,
              onClick = item.action?.let { action ->
                remember(action) {
                  { action.run() }
                }
              }
            )
          }

          is ComboboxItem.Value -> {
            AutocompleteItem(
              text = item.text,
              filter = filter,
              selected = isSelectedItem,
              onDelete = if (item.onDelete == null) null else {
                // A delete handler is offered only when the item defines onDelete. The handler
                // still calls the caller's onItemDelete.
                remember(onItemDelete, item) {
                  { onItemDelete(item) }
                }
              },
              onClick = remember(onItemClick, item) {
                { onItemClick(item) }
              }
            )
          }

          is Divider -> AutocompleteDivider()
          is ComboboxItem.Action -> {
            // Action rows can be selected and clicked but get no delete handler.
            AutocompleteItem(
              text = item.text,
              filter = filter,
              selected = isSelectedItem,
              onClick = remember(onItemClick, item) {
                { onItemClick(item) }
              }
            )
          }
        }
      }
    }
  }
}
