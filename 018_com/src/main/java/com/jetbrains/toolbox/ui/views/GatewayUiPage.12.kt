/*
 * Renders a generic dropdown that turns labelled options into Select items and narrows them by
 * case-insensitive matching against text typed into an optional header input. Window size and
 * density are read to cap the popup height to the space below the control, and this is recomputed
 * whenever the control is positioned. Field modifiers decide the error colouring and whether the
 * select is enabled. A choice is passed straight back through setValue, so the component itself
 * holds only the filter text, the expansion flag and the height cap.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.HintText
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import androidx.compose.material.LocalContentColor
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import androidx.compose.material.Text
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.UiTheme
import org.tinylog.kotlin.Logger

// Dropdown with an optional text filter; logs a warning when [value] is not among [options].
@Composable
private fun <T> DropdownField(
  label: @Composable () -> SvgIcon,
  options: List<ComboBoxField.LabelledValue<out T>>,
  filterOptions: ComboBoxField.FilterOptions? = null,
  fieldModifiers: List<FieldModifier>,
  value: T,
  setValue: (T) -> Unit,
) {
  val windowInfo = LocalWindowInfo.current
  val density = LocalDensity.current
  val i18n = LocalI18n.current

  // Equality here uses ==. The flag only gates the warning effect at the end, and the Select is
  // rendered either way.
  val allowRenderSelect = options.any { it.value == value }

  val focusRequester = remember { FocusRequester() }
  // Starts at zero until the first positioning callback writes the real cap.
  var maxDropdownHeight by remember { mutableStateOf(0.dp) }
  val expanded = remember { mutableStateOf(false) }
  var filter by remember { mutableStateOf(TextFieldValue("")) }
  // Recomputed on every recomposition from the localized labels with ignoreCase set, so typing
  // "de" keeps both "Dev" and "Node".
  val filteredItems = options.filter { it.label.localize(i18n).contains(filter.text, true) }
  // Only the first Error modifier is consulted. The field counts as enabled only when no Disabled
  // modifier is present.
  val error = fieldModifiers.filterIsInstance<FieldModifier.Error>().firstOrNull()
  val enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty()

  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(1.unit),
  ) {
    // Called once per composition of the row, and the resulting icon is shared by every item's
    // content.
    val selectedItemIcon = label()
    Select(
      items = filteredItems.map { item ->
        SelectItem(
          value = item.value,
          label = item.label.localize(i18n),
          content = {
            Row(
              horizontalArrangement = Arrangement.spacedBy(1.unit),
              verticalAlignment = Alignment.CenterVertically
            ) {
              // The icon marks the current value only while the filter is empty, so typed text
              // hides it.
              if (item.value == value && filter.text.isEmpty()) {
                Icon(icon = selectedItemIcon)
              }
              Text(
                text = item.label.localize(i18n),
                color = when {
                  // Disabled is checked before error, so a disabled field that has an error keeps
                  // the default content colour.
                  !enabled -> LocalContentColor.current
                  error != null -> UiTheme.colors.borderError
                  else -> LocalContentColor.current
                }
              )
            }
          }
        )
      },
      value = value,
      modifier = Modifier
        .heightIn(min = 3.unit, max = 18.unit)
        .onGloballyPositioned {
          val bounds = it.boundsInWindow()
          val layoutHeight = windowInfo.containerSize.height
          // Space left below the control, keeping a 48 px margin to the window edge
          val remainingSpace = with(density) { (layoutHeight - bounds.bottom - 48).toDp() }
          maxDropdownHeight = remainingSpace
        },
      maxHeight = maxDropdownHeight,
      expanded = expanded,
      enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty(),
      header = if (filterOptions != null) {
        {
          Input(
            value = filter,
            setValue = { filter = it },
            modifier = Modifier
              .width(20.unit)
              .padding(horizontal = 1.unit)
              .focusRequester(focusRequester = focusRequester)
              .testTag("filter"),
            hint = {
              HintText(text = filterOptions.placeholder.localize(LocalI18n.current))
            }
          )
          // Keyed on Unit, so focus is requested once each time the header enters composition.
          LaunchedEffect(Unit) {
            focusRequester.requestFocus()
          }
        }
      } else {
        // Without filter options there is no header, and the filter text stays at its initial
        // value.
        null
      },
      setValue = setValue
    )
  }

  // Keyed on the flag, so the warning is logged on the first composition or on a change to false,
  // not on every recomposition.
  LaunchedEffect(allowRenderSelect) {
    if (!allowRenderSelect) {
      Logger.warn("DropdownField's options contain no element with value '$value'")
    }
  }
}
