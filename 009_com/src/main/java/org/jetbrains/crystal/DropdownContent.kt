/*
 * Builds the body of a dropdown menu. A preview key handler gives arrow-key navigation and closes
 * on Escape. Item clicks are wrapped so the menu collapses before the caller's callback runs. The
 * height cap, the items, the key modifier and the wrapped click handler all go to
 * ScrollableDropdownContent.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp

internal class DropdownContent(
    private val maxHeight: Dp,
    private val items: List<DropdownItem>,
    private val expandedState: MutableState<Boolean>,
    private val onItemClick: (DropdownItem) -> Unit,
    private val handleClose: () -> Unit,
) {
    @Composable
    fun Content(
        dropdownMenu: ColumnScope,
    ) {
        val focusManager = LocalFocusManager.current
        val menuKeyHandler = Modifier.onPreviewKeyEvent(
            DropdownKeyHandler(focusManager, handleClose)
        )

        // Remembered with expandedState and onItemClick as keys, so the same lambda is reused
        // across recompositions until either one changes.
        val funClickHandler: (DropdownItem) -> Unit =
            remember(expandedState, onItemClick) {
                { item ->
                    expandedState.value = false
                    onItemClick(item)
                }
            }

        ScrollableDropdownContent(
            maxHeight,
            items,
            menuKeyHandler,
            funClickHandler
        )

    }
}
