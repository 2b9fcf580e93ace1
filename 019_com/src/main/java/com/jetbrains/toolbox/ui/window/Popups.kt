/*
 * Shows selectable items as a left-aligned popup through the modal dialog manager. The popup wraps
 * a scrollable dropdown whose rows are drawn by showListPopupContent.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.ScrollableDropdownContent

fun <T> ComposeModalDialogManager.showListPopup(
    items: List<ISelectItem<T>>,
    modifier: Modifier,
    offset: DpOffset,
    leftOffset: Dp,
    onClosed: () -> Unit,
    onOpened: () -> Unit,
    onItemSelected: (item: T) -> Unit,
) {
    showPopup(offset = offset, alignedLeft = true, onClosed = onClosed, onOpened = onOpened) {
        // With unbounded wrapping, the content may grow past the popup's max constraints. Setting
        // propagateMinConstraints to false keeps children from being stretched to the minimum
        // size.
        Box(
            modifier = modifier.wrapContentSize(unbounded = true),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false,
        ) {
            // The popup scope is passed along so the list content can work with this popup.
            ScrollableDropdownContent(leftOffset, content = {
                showListPopupContent(items, onItemSelected, this@showPopup)
            })
        }
    }
}
