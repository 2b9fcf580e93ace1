/*
 * Builds a select control on top of Dropdown. Select checks that the selected value belongs to one
 * of the SelectItem entries and finds that item. It then shows the item's content in SelectAnchor,
 * beside an expand icon that rotates with the open state. Item clicks are narrowed to SelectItem
 * and passed on as values through onSelectedChange. The expanded flag lives in one MutableState
 * that both Dropdown and the anchor read.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import org.jetbrains.crystal.icons.icon.Expand
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Default inset for the anchor row. Select applies it only when an anchor indication is given and
 * uses zero padding otherwise.
 */
public val DefaultSelectAnchorPadding = PaddingValues(
    start = 0.75.unit,
    top = 1.unit,
    end = 0.5.unit,
    bottom = 1.unit
)

@Composable
public fun SelectAnchor(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultSelectAnchorPadding,
    content: (@Composable RowScope.() -> Unit)? = null
) {
    // The icon turns between 90 degrees when closed and 270 when open, a half turn each way.
    val iconRotateAngle by animateFloatAsState(
        targetValue = if (expanded) 270f else 90f,
        animationSpec = fastTween()
    )

    HorizontalZebra(
        spacing = 0.5.unit,
        modifier = modifier.padding(padding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight with fill = false lets long content shrink to leave room for the icon, without
        // stretching short content across the row.
        Row(
            modifier = Modifier.weight(1f, fill = false),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            content?.invoke(this)
        }
        androidx.compose.material.Icon(
            imageVector = Icon.Expand,
            contentDescription = null,
            modifier = Modifier.size(SmallIconSize).rotate(iconRotateAngle)
        )
    }
}

@Composable
public fun <T> Select(
    items: List<ISelectItem<T>>,
    selectedValue: T,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    anchorModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = null,
    onSelectedChange: (T) -> Unit,
) {
    // Both checks run on every recomposition and throw. Only SelectItem entries count toward the
    // match, so a list of other item kinds fails the second check.
    if (items.isEmpty()) throw IllegalArgumentException("Items are empty")
    if (items.none { it is SelectItem && it.value == selectedValue }) {
        throw IllegalArgumentException("Items contain no element with value '$selectedValue'")
    }
    val currentItems by rememberUpdatedState(items)
    val currentSelectedValue by rememberUpdatedState(selectedValue)

    // The lookup runs again each composition by equality on value, and first takes the earliest
    // match when values repeat. The check above ensures a match exists.
    val selectedItemState = currentItems.filterIsInstance<SelectItem<T>>().first { it.value == currentSelectedValue }

    // The handler is rebuilt only when onSelectedChange changes. Clicks on items that are not
    // SelectItem are dropped, and the cast is unchecked because the item's type argument is
    // erased.
    val onItemSelected = remember(onSelectedChange) {
        { item: DropdownItem ->
            if (item is SelectItem<*>) {
                @Suppress("UNCHECKED_CAST")
                onSelectedChange(item.value as T)
            }
        }
    }

    // The anchor reads expandedState.value, so it recomposes and flips the icon whenever the
    // shared state changes.
    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        expandedState = expandedState,
        anchorIndication = anchorIndication,
        onItemClick = onItemSelected,
        anchor = {
            SelectAnchor(
                expanded = expandedState.value,
                modifier = anchorModifier,
                padding = if (anchorIndication == null) PaddingValues() else DefaultSelectAnchorPadding
            ) {
                selectedItemState.content(true)
            }
        }
    )
}
