/*
 * Draws a bulleted list item: a bullet followed by the given content, both aligned on a shared
 * text baseline.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.unit

import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
internal fun ListItem(content: @Composable () -> Unit) = SpacedRow(0.75.unit, Modifier.padding(start = 0.75.unit)) {
    Text("\u2022", Modifier.alignByBaseline())
    alignedByBaseline {
        content()
    }
}
