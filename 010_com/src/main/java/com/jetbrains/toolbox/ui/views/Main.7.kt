/*
 * Menu rows pair caller content with a hotkey label, and the string overload wraps plain Text in
 * that same row. The private warning icon opens a ContextHelp tooltip, but the caller keeps the
 * open state through the expanded flag and its two callbacks.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import org.jetbrains.crystal.icons.icon.Warning as warning
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun MenuItemWithHotkey(
    hotkey: Hotkey,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    HorizontalZebra(2.unit, modifier) {
        // Because fill is false, the weight caps the content at the space left beside the hotkey
        // label without stretching it to fill that space; alignByBaseline here and on the label
        // lines up their text.
        Row(
            Modifier.alignByBaseline().weight(1f, false),
            Arrangement.Start,
            Alignment.Top,
        ) {
            content()
        }
        SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
    }
}

@Composable
fun MenuItemWithHotkey(
    text: String,
    hotkey: Hotkey,
    modifier: Modifier = Modifier,
) {
    MenuItemWithHotkey(hotkey, modifier) {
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
    tooltip: @Composable () -> Unit
) {
    // The tooltip inherits the surrounding LocalTextStyle, and onClick is passed through even when
    // null.
    ContextHelp(
        expanded,
        onOpenRequest,
        onDismissRequest,
        tooltip = tooltip,
        textStyle = LocalTextStyle.current,
        onClick = onClick
    ) {
        org.jetbrains.crystal.Icon(Icon.warning, iconContentDescription, 2.25.unit, 3.unit, tint = iconTint)
    }
}
