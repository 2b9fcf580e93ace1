/*
 * Builds menu rows that pair a label or custom content with a hotkey's text, and a warning icon
 * that shows a tooltip popup. The text overload of MenuItemWithHotkey simply wraps its string in
 * Text and calls the slot overload. AuthenticationWarning keeps no state of its own and passes
 * expanded straight to ContextHelp, so the open state lives with the caller.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Warning as warning
import org.jetbrains.crystal.input.Hotkey
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.material.Text

@Composable
fun MenuItemWithHotkey(hotkey: Hotkey, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  HorizontalZebra(2.unit, modifier) {
    // weight(1f) gives the content all the width the hotkey text leaves, so the hotkey sits at the
    // end; alignByBaseline on both children puts their text on one baseline.
    Row(modifier = Modifier.alignByBaseline().weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      content()
    }
    // The hotkey is shown through its toString().
    SecondaryText(hotkey.toString(), modifier = Modifier.alignByBaseline())
  }
}

@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier = Modifier) {
  MenuItemWithHotkey(hotkey, modifier = modifier) {
    Text(text)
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
  // The popup's text style comes from the surrounding LocalTextStyle, and a null onClick is passed
  // on as is.
  ContextHelp(expanded, onOpenRequest, onDismissRequest, popup = tooltip, style = LocalTextStyle.current, onClick = onClick) {
    Icon(Icon.warning, iconContentDescription, size = 2.25.unit, strokeWidth = 3.unit, tint = iconTint)
  }
}
