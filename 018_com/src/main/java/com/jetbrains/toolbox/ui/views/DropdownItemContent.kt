/*
 * Renders one combo box option: its localized label, with pieces that match the current filter
 * text ignoring case given a search-highlight background, passed to DropdownItemZebraContent
 * together with the icon. A checkmark follows when the option's value equals the current value.
 * The isSelectedItem flag switches between a list entry and the selected-item rendering. The
 * selected-item rendering never shows the checkmark, and it alone can show the errorState message.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.ValidationError
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Checkmark as checkmark
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun DropdownItemContent(
  isSelectedItem: Boolean,
  enabled: Boolean,
  errorState: FieldModifier.Error?,
  opt: ComboBoxField.LabelledValue<*>,
  i18n: I18n,
  value: Any?,
  filter: MutableState<TextFieldValue>,
  selectedItemIcon: SvgIcon?
) {
  // List entries take the full width so that SpaceBetween pushes the checkmark to the right edge,
  // while the selected item keeps its own width.
  val selectedModifier = if (isSelectedItem) {
    Modifier
  }
  else {
    Modifier.fillMaxWidth()
  }

  Row(
    modifier = selectedModifier,
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    val itemText = buildAnnotatedString {
      // A blank filter, whether empty or whitespace only, skips highlighting and shows the whole
      // label.
      if (filter.value.text.isBlank()) {
        append(breakable(opt.label.localize(i18n)))
      }
      else {
        // Highlight the parts of the label that match the filter text
        splitTextIncludingSubstrings(opt.label.localize(i18n), filter.value.text).forEachIndexed { index, splitText ->
          if (index > 0) append(Typography.softHyphen)
          // Pieces are joined with soft hyphens, which stay invisible unless a line breaks there;
          // only a piece equal to the filter, ignoring case, gets the highlight.
          if (splitText.equals(filter.value.text, true)) {
            withStyle(SpanStyle(background = CrystalPalette.General.searchTextSelection.current)) {
              append(breakable(splitText))
            }
          }
          else {
            append(breakable(splitText))
          }
        }
      }
    }

    VerticalZebra(0.5.unit) {
      DropdownItemZebraContent(
        selectedItemIcon = selectedItemIcon,
        isSelectedItem = isSelectedItem,
        itemText = itemText,
        opt = opt
      )
    }

    // The values are compared with ==, so every option whose value equals the current one gets a
    // checkmark.
    if (value == opt.value && !isSelectedItem) {
      Icon(icon = Icon.checkmark, size = 1.5.unit)
    }
  }
  // The error is placed after the Row behind a 1-unit spacer, and only when the field is enabled
  // and an error is present.
  if (enabled && isSelectedItem && errorState != null) {
    Spacer(Modifier.width(1.unit))
    ValidationError(error = true, text = errorState.message)
  }
}
