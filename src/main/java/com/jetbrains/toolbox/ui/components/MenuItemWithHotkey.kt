package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.format
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * A menu item's content with its [hotkey] shown after it; without a hotkey only the content.
 */
@Composable
fun MenuItemWithHotkey(
    hotkey: Hotkey?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    HorizontalZebra(2.unit, modifier) {
        // weight(1f, false) caps the content at the width left after the hotkey.
        Row(Modifier.alignByBaseline().weight(1f, false), Arrangement.Start, Alignment.Top) {
            content()
        }
        if (hotkey != null) SecondaryText(hotkey.format(), Modifier.alignByBaseline())
    }
}

/** The same with plain [text] as the content (moved in from 010's ui.views copy). */
@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier = Modifier) {
    MenuItemWithHotkey(hotkey, modifier) {
        androidx.compose.material.Text(text)
    }
}
