/*
 * Renders two Compose pieces: a menu row that shows a label next to its hotkey, and a warning icon
 * that opens a tooltip through ContextHelp. The warning does not store whether its tooltip is
 * open; the caller passes that in and changes it through the open and dismiss callbacks.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Warning
import org.jetbrains.crystal.input.Hotkey

@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey) {
  Row(verticalAlignment = Alignment.Top) {
    Text(
      text = text,
      modifier = Modifier.alignByBaseline().weight(1f),
    )
    Spacer(Modifier.width(2.unit))
    // The hotkey's displayed form is whatever its toString returns.
    SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
  }
}

@Composable
private fun AuthenticationWarning(
  expanded: Boolean,
  onOpenRequest: () -> Unit,
  onDismissRequest: () -> Unit,
  iconTint: Color = WARNING_TEXT_COLOR.current,
  iconContentDescription: String? = null,
  onClick: (() -> Unit)? = null,
  tooltip: @Composable () -> Unit,
) {
  // The text style comes from the surrounding composition, so the tooltip text matches the
  // enclosing text.
  ContextHelp(
    expanded = expanded,
    onOpenRequest = onOpenRequest,
    onDismissRequest = onDismissRequest,
    onClick = onClick,
    textStyle = LocalTextStyle.current,
    tooltip = tooltip,
  ) {
    org.jetbrains.crystal.Icon(
      Icon.Warning,
      iconContentDescription,
      width = 2.25.unit,
      height = 3.unit,
      color = iconTint,
    )
  }
}
