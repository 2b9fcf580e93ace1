/*
 * Puts the autocomplete entries in a scrollable dropdown area and passes each entry to
 * ListAutocompleteItems for rendering. The area's height is capped so the list fits inside the
 * menu.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.dropdownMenuInset
import org.jetbrains.crystal.dropdownMenuVerticalPadding
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.theme.MenuStyle

@Composable
internal fun ColumnScope.ListAutocompleteContent(
    items: List<ComboboxItem>,
    maxHeight: Dp,
    menuStyle: MenuStyle,
    selectedItemIndex: Int,
    filter: String,
    onItemDelete: (ComboboxItem.Value) -> Unit,
    onItemClick: (ComboboxItem) -> Unit
) {
    // An empty list emits nothing, so neither the scroll container nor the style padding appears.
    if (items.isEmpty()) return

    // Leave room for the menu inset and the vertical padding above and below the content.
    ScrollableDropdownContent(
        maxHeight = maxHeight - dropdownMenuInset - dropdownMenuVerticalPadding * 2,
        modifier = Modifier.padding(menuStyle.paddingValues)
    ) {
        // The selected index, filter text and callbacks are passed through unchanged.
        ListAutocompleteItems(items, selectedItemIndex, filter, onItemDelete, onItemClick)
    }
}
