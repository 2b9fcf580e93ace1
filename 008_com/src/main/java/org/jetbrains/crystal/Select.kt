/*
 * Renders a selection control. Select checks that the items are not empty and that one of them
 * holds the selected value, then hands them to Dropdown with SelectAnchor as its anchor. The
 * anchor shows the selected item's content next to an expand icon whose rotation animates with the
 * expanded state. A clicked item is cast back to SelectItem and its value is sent to
 * onSelectedChange, so the shown item changes only when the caller passes a new selectedValue.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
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
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun SelectAnchor(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // The target is 90 when collapsed and 270 when expanded, so each toggle turns the icon by 180
    // degrees.
    val iconRotateAngle = animateFloatAsState(
        targetValue = if (expanded) 270f else 90f,
        animationSpec = fastTween()
    )

    HorizontalZebra(
        spacing = 0.75.unit,
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
        Icon(
            imageVector = Icon.expand,
            contentDescription = null,
            modifier = Modifier.rotate(iconRotateAngle.value).size(1.5.unit)
        )
    }
}

@Composable
fun <T> Select(
    items: List<SelectItem<T>>,
    selectedValue: T,
    onSelectedChange: (value: T) -> Unit,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    anchorModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) }
) {
    // Both checks run on each recomposition, and the second ensures that first() in the derived
    // state below always finds a match.
    if (items.isEmpty()) throw IllegalArgumentException("Items are empty")
    if (items.none { it.value == selectedValue }) {
        throw IllegalArgumentException("Items contain no element with value '$selectedValue'")
    }

    // rememberUpdatedState lets the derivedStateOf, created only once, read the latest items and
    // selected value.
    val currentItems by rememberUpdatedState(items)
    val currentSelectedValue by rememberUpdatedState(selectedValue)
    val selectedItemState = remember {
        derivedStateOf { currentItems.first { it.value == currentSelectedValue } }
    }

    // The cast assumes Dropdown reports only the items passed in here.
    val onItemClick = remember(onSelectedChange) {
        { item: DropdownItem -> onSelectedChange((item as SelectItem<T>).value) }
    }

    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onItemClick = onItemClick,
        expandedState = expandedState,
    ) {
        // The anchor reads expandedState.value, so it recomposes and rotates its icon whenever
        // that state changes.
        SelectAnchor(expandedState.value, anchorModifier) { selectedItemState.value.content(true) }
    }
}
