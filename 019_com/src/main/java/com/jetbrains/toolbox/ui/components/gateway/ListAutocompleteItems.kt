/*
 * Emits one row for each combobox entry, and the entry's type decides whether it is a value row, a
 * group header, an action row or a divider. Selection goes by position: only the entry whose index
 * equals selectedItemIndex is highlighted.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

@Composable
internal fun ListAutocompleteItems(
    items: List<ComboboxItem>,
    selectedItemIndex: Int,
    filter: String,
    onItemDelete: (ComboboxItem.Value) -> Unit,
    onItemClick: (ComboboxItem) -> Unit
) {
    // Each row is keyed by its text, so its composition state moves with the entry when the list
    // is filtered or reordered.
    items.forEachIndexed { index, item ->
        key(item.text) {
            val isItemSelected = index == selectedItemIndex
            // Handlers are remembered for each callback and item, so a row keeps the same lambda
            // across recompositions. A value row gets a delete handler only when its own onDelete
            // is set. A group is clickable only when it has an action.
            when (item) {
                is ComboboxItem.Value -> AutocompleteItem(
                    item.text,
                    filter = filter,
                    isSelected = isItemSelected,
                    onDelete = item.onDelete?.run { remember(onItemDelete, item) { { onItemDelete(item) } } },
                    onClick = remember(onItemClick, item) { { onItemClick(item) } }
                )

                is ComboboxItem.Group -> AutocompleteGroup(
                    item.text,
                    item.action?.icon,
                    onClick = item.action?.run { remember(this) { { run() } } }
                )

                is ComboboxItem.Action -> AutocompleteItem(
                    item.text,
                    filter = filter,
                    isSelected = isItemSelected,
                    onClick = remember(onItemClick, item) { { onItemClick(item) } }
                )

                is Divider -> AutocompleteDivider()
            }
        }
    }
}
