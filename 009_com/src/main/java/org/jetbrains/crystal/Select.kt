/*
 * Shows a dropdown whose anchor draws the currently selected item's content next to an expand icon
 * that rotates while the list is open. The caller owns the selection: picking an item reports its
 * value through onSelectedChange, and the anchor updates only when selectedValue changes. The
 * selected item is looked up by value equality. The open/closed flag can be supplied by the
 * caller, so it can be read or toggled from outside.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand as expand

@Composable
public fun <T> Select(
    items: List<SelectItem<T>>,
    selectedValue: T,
    onSelectedChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    anchorModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    // Wrapping items and selectedValue keeps the once-remembered derived state below reading the
    // latest arguments on each recomposition.
    val currentItems by rememberUpdatedState(items)
    val currentSelectedValue by rememberUpdatedState(selectedValue)

    // first throws NoSuchElementException when no item's value equals selectedValue. If several
    // items match, the earliest one wins.
    val selectedItemState =
        remember { derivedStateOf { currentItems.first { it.value == currentSelectedValue } } }
    // The icon animates between 90 degrees when closed and 270 degrees when open.
    val iconRotateAngle by animateFloatAsState(
        if (expandedState.value) 270f else 90f,
        fastTween()
    )

    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onSelect = { item -> onSelectedChange((item as SelectItem<T>).value) },
        expandedState = expandedState
    ) {
        Row(modifier = anchorModifier, verticalAlignment = Alignment.CenterVertically) {
            selectedItemState.value.content(true)
            androidx.compose.material.Icon(
                imageVector = Icon.expand,
                contentDescription = "Select",
                modifier = Modifier
                    .padding(start = 0.25.unit)
                    .rotate(iconRotateAngle)
                    .size(1.5.unit)
            )
        }
    }
}
