/*
 * Wraps the scrollable dropdown list of an expanded menu with Escape handling and an item-click
 * wrapper. PreviewKeyHandler sees key events before the children do. Escape calls handleClose and
 * consumes the event, and other keys pass through. An item click first sets expandedState to false
 * and then forwards the item to onItemClick.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp

/**
 * Returning true consumes Escape, so inner components never receive it.
 */
private class PreviewKeyHandler(private val handleClose: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when (event.key) {
            Key.Escape -> {
                handleClose()
                true
            }

            else -> false
        }
    }
}

/**
 * Content of the expanded dropdown menu: collapses the menu before forwarding an item click.
 */
@Composable
internal fun ColumnScope.DropdownMenuContent(
    maxHeight: Dp,
    items: List<DropdownItem>,
    handleClose: () -> Unit,
    expandedState: MutableState<Boolean>,
    onItemClick: (DropdownItem) -> Unit
) {
    // Each lambda is remembered on its inputs, so a new one is built only when handleClose,
    // expandedState or onItemClick changes.
    ScrollableDropdownContent(
        maxHeight,
        items,
        Modifier.onPreviewKeyEvent(remember(handleClose) { PreviewKeyHandler(handleClose) }),
        remember(expandedState, onItemClick) {
            { item: DropdownItem ->
                expandedState.value = false
                onItemClick(item)
            }
        }
    )
}
