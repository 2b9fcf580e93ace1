/*
 * Builds a select control from a generic list of items. SelectAnchor draws a row with optional
 * caller content followed by an expand icon whose rotation animates with the expanded flag. Select
 * checks its inputs, derives the selected item from the current value, and passes everything to
 * Dropdown. The same expandedState goes to both Dropdown and the anchor, so the icon follows any
 * change to that state.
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
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // The icon rotates to 270 degrees when expanded and back to 90 when collapsed, animating
    // between the two with fastTween.
    val iconRotateAngle by animateFloatAsState(
        if (expanded) 270f
        else 90f,
        animationSpec = fastTween(),
    )

    HorizontalZebra(
        gap = 0.75.unit,
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Caller content is placed before the icon, so the icon ends the row; with null content
        // only the icon is shown.
        content?.invoke(this)

        Icon(
            imageVector = Icon.expand,
            contentDescription = null,
            modifier = Modifier
                .rotate(iconRotateAngle)
                .size(1.5.unit),
        )
    }
}

@Composable
fun <T : Any> Select(
    items: List<SelectItem<T>>,
    selectedValue: T,
    onSelectedChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    anchorModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    // Both checks throw IllegalArgumentException: first on an empty list, then when no item's
    // value equals selectedValue.
    require(items.isNotEmpty()) { "Items are empty" }
    require(items.any { it.value == selectedValue }) {
        "Items contain no element with value '$selectedValue'"
    }

    // The derived state is created once, so it reads these updated holders to see the latest items
    // and value; if values are duplicated, first picks the earliest match.
    val currentItems by rememberUpdatedState(items)
    val currentSelectedValue by rememberUpdatedState(selectedValue)
    val selectedItem by remember {
        derivedStateOf {
            currentItems.first { it.value == currentSelectedValue }
        }
    }

    // The selected item is cast back unchecked to read its value, and the anchor shows
    // selectedItem's content when selectItemContent returns non-null.
    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onSelectedChange = { item ->
            @Suppress("UNCHECKED_CAST")
            onSelectedChange((item as SelectItem<T>).value)
        },
        expandedState = expandedState,
        itemContent = null,
        anchorModifier = {
            SelectAnchor(
                expanded = expandedState.value,
                modifier = anchorModifier,
                content = { selectedItem.selectItemContent()?.invoke(this) },
            )
        },
    )
}
