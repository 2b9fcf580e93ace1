/*
 * Renders a menu entry with caller-supplied content followed by the hotkey's text, laid out by
 * HorizontalZebra with a 2-unit gap and aligned by baseline; the String overload wraps its text in
 * Text and delegates here.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra

// Menu entries that show their content next to the hotkey's label, aligned by baseline.
@Composable
fun MenuItemWithHotkey(
    text: String,
    hotkey: Hotkey,
    modifier: Modifier = Modifier
) = MenuItemWithHotkey(hotkey, modifier) { Text(text) }

@Composable
fun MenuItemWithHotkey(
    hotkey: Hotkey,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) = HorizontalZebra(
    gap = 2.unit,
    modifier = modifier
) {
    // Weight 1f gives the content the leftover width so the hotkey text sits after it.
    Row(
        modifier = Modifier.alignByBaseline().weight(1f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        content()
    }
    // The hotkey label comes from its toString().
    SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
}
