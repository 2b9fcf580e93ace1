package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable

/**
 * An item used in autocompletion views
 */
interface AutocompletionItem {
    /**
     * Text of the item
     */
    val text: String

    /**
     * Group of the item
     */
    val grouping: AutocompletionDelimiter?

    /**
     * Action to execute when item is clicked
     */
    val onClick: (() -> Unit)?

    /**
     * Action to execute when the delete button is clicked.
     */
    val onDelete: (() -> Unit)?

    /**
     * Composable utility to provide a consistent look to the items
     */
    @Composable
    fun content(
        isSelected: Boolean,
        onItemClick: (onClick: (() -> Unit)?) -> Unit,
    ) {
        // The row click goes to onItemClick together with this item's own onClick, so the caller
        // decides how to run it, even when it is null.
        AutocompletionListItem(text = text, isSelected = isSelected, onDelete = onDelete, onClick = {
            onItemClick(onClick)
        })
    }
}
