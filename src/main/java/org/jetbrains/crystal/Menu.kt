package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.decorations.rememberItemIndication
import org.jetbrains.crystal.geometry.unit

/**
 * A typical context menu.
 *
 * @param items the items to display.
 * @param modifier the modifier for the anchor.
 * @param dropdownModifier the modifier for the dropdown menu.
 * @param maxHeight the maximum height of the dropdown menu that must be applied.
 * @param onOpen the callback that is called when the dropdown menu opens.
 * @param onClose the callback that is called when the dropdown menu closes.
 * @param anchor the content of the anchor, e.g. an icon button to open the menu.
 */
@Composable
fun Menu(
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberItemIndication(1.unit),
    expanded: MutableState<Boolean> = expandedState,
    indication: Indication? = anchorIndication,
    anchor: @Composable () -> Unit
) {
    // Many screens name the open state `expanded` and the anchor's indication `indication`.
    val expandedState = expanded
    val anchorIndication = indication
    // Only MenuItem instances reach Dropdown here, so the cast in onItemSelected holds for any
    // item handed back from this list. An item with a null onClick is ignored when selected.
    // Passing in expandedState lets a caller open or close the menu from outside; the default is
    // remembered per call site.
    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onOpen = onOpen,
        onClose = onClose,
        onItemClick = { (it as MenuItem).onClick?.invoke() },
        enabled = enabled,
        anchor = anchor,
        anchorIndication = anchorIndication,
        expandedState = expandedState
    )
}
