/*
 * Turns Dropdown into a menu by passing every argument through unchanged and adding a selection
 * handler that runs the chosen item's onClick.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The default expandedState is remembered at this call site and starts closed; a state supplied by
 * the caller is handed to Dropdown instead.
 */
@Composable
fun Menu(
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: (() -> Unit)? = {},
    onClose: (() -> Unit)? = {},
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberRipple(false),
    anchor: @Composable () -> Unit
) {
    // The handler casts each selected item back to MenuItem, and an item whose onClick is null
    // does nothing when chosen.
    Dropdown(
        items,
        modifier,
        dropdownModifier,
        maxHeight,
        onOpen,
        onClose,
        { item ->
            (item as MenuItem).onClick?.invoke()
        },
        enabled,
        expandedState,
        anchorIndication,
        anchor
    )
}
