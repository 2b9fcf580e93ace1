package org.jetbrains.crystal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.RowScope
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
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Default anchor of select component. Renders [content] followed by expand icon.
 *
 * @param expanded Whether dropdown menu is displayed or not.
 * @param modifier Modifier to apply to the anchor.
 * @param content Content to render before default expand icon.
 *
 * @see [Select]
 */
@Composable
fun SelectAnchor(expanded: Boolean, modifier: Modifier = Modifier, content: (@Composable RowScope.() -> Unit)? = null) {
  // Collapsed points the expand icon at 90 degrees and expanded at 270, so toggling animates a
  // half turn.
  val iconRotateAngle by animateFloatAsState(if (expanded) 270f else 90f, animationSpec = fastTween())
  HorizontalZebra(0.75.unit, modifier, verticalAlignment = Alignment.CenterVertically) {
    content?.invoke(this)
    androidx.compose.material.Icon(
      Icon.expand, null,
      Modifier
        .rotate(iconRotateAngle)
        .size(1.5.unit),
    )
  }
}

/**
 * Select component.
 *
 * @param items List of choice options. Should be non-empty.
 * @param selectedValue Current value, must be one of [items].
 * @param onSelectedChange Callback for handling selected value of provided [items].
 * Will be invoked with a value of selected item on click of the mentioned item.
 * @param modifier Modifier to apply to the anchor.
 * @param dropdownModifier Modifier to apply to the dropdown.
 * @param anchorModifier Modifier to apply to the default anchor.
 * @param maxHeight Maximum height of list of items.
 * @param expandedState State for handling expanded state.
 *
 * @see [SelectAnchor]
 */
@Composable
fun <T> Select(
  items: List<SelectItem<T>>,
  selectedValue: T,
  onSelectedChange: (T) -> Unit,
  modifier: Modifier = Modifier,
  dropdownModifier: Modifier = Modifier,
  anchorModifier: Modifier = Modifier,
  maxHeight: Dp = Dp.Unspecified,
  expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
  // Both checks run on every composition and throw IllegalArgumentException, so an empty list or
  // an unmatched value fails before anything renders.
  require(items.isNotEmpty()) { "Items are empty" }
  require(items.any { it.value == selectedValue }) { "Items contain no element with value '$selectedValue'" }

  val currentItems by rememberUpdatedState(items)
  val currentSelectedValue by rememberUpdatedState(selectedValue)
  // Remembered once with no keys. It reads the values rememberUpdatedState keeps current, so a new
  // list or value updates the anchor without building a new state. first() cannot throw here
  // because the check above already found a match.
  val selectedItemState = remember {
    derivedStateOf {
      currentItems.first { it.value == currentSelectedValue }
    }
  }

  // Only SelectItem<T> values are passed to Dropdown, so every clicked item can be cast back.
  // Keying on the callback keeps the lambda the same object until the callback changes.
  val onItemSelected = remember(onSelectedChange) {
    { item: DropdownItem -> onSelectedChange((item as SelectItem<T>).value) }
  }

  Dropdown(
    items = items,
    modifier = modifier,
    dropdownModifier = dropdownModifier,
    maxHeight = maxHeight,
    onItemClick = onItemSelected,
    expandedState = expandedState,
  ) {
    SelectAnchor(expandedState.value, anchorModifier) { selectedItemState.value.content(true) }
  }
}
