/*
 * Builds Compose menu rows that pair content with a hotkey shown as secondary text, plus a private
 * warning icon with a help popup. The text overload wraps its string in Text and delegates to the
 * slot overload, which lays content and hotkey out in a HorizontalZebra. AuthenticationWarning
 * holds no state: the caller owns expanded and updates it through onOpenRequest and
 * onDismissRequest.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Icon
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
    HorizontalZebra(
        spacing = 2.unit,
        modifier = modifier
    ) {
        // Weight 1f gives the content all leftover width, so the hotkey sits at the row's end;
        // baseline alignment keeps both texts on one baseline.
        Row(Modifier.alignByBaseline().weight(1f)) {
            content()
        }

        SecondaryText(
            hotkey.toString(),
            Modifier.alignByBaseline(),
        )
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
    tooltip: @Composable () -> Unit,
) {
    ContextHelp(
        expanded = expanded,
        onOpenRequest = onOpenRequest,
        onDismissRequest = onDismissRequest,
        tooltip = tooltip,
        textStyle = LocalTextStyle.current,
        onClick = onClick
    ) {
        Icon(
            Icon.warning,
            iconContentDescription,
            size = 2.25.unit,
            padding = 3.unit,
            tint = iconTint
        )
    }
}
