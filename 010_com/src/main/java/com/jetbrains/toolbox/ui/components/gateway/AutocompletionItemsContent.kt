/*
 * Emits each autocompletion item in list order, marking the one at selectedItemIndex as selected,
 * and skips a delimiter in first position unless it has a non-blank description.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

@Composable
internal fun AutocompletionItemsContent(
    items: List<AutocompletionItem>,
    selectedItemIndex: Int,
    onItemClick: (() -> Unit) -> Unit,
) {
    // Each row is wrapped in key(item.text), so Compose tracks it by its text rather than its
    // position.
    items.forEachIndexed { index, item ->
        key(item.text) {
            when {
                index == 0 && item is AutocompletionDelimiter -> {
                    // A leading delimiter is shown only when it has a description
                    if (!item.description.isNullOrBlank()) {
                        // The delimiter is drawn as never selected, and it gets no click handler.
                        item.content(false)
                    }
                }
                else -> {
                    // A selectedItemIndex out of range, such as -1, leaves every item unselected.
                    item.content(selectedItemIndex == index, onItemClick)
                }
            }
        }
    }
}
