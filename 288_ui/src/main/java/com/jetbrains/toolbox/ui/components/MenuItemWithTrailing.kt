/*
 * Lays out a menu entry as one spaced row with the main content on the left and a trailing element
 * after it, 2.unit apart, both lined up on a shared text baseline.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * A composable that displays a menu item with a trailing component.
 */
@Composable
fun MenuItemWithTrailing(
    modifier: Modifier? = Modifier,
    trailing: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    SpacedRow(
        spacing = 2.unit,
        modifier = modifier
    ) {
        // The weight of 1f gives the content row all width the trailing element does not use,
        // which pushes the trailing element to the end of the row.
        Row(
            modifier = Modifier
                .alignByBaseline()
                .weight(
                    1f
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            content()
        }
        // Wrapping the trailing element lets it share the content row's baseline.
        alignedByBaseline {
            trailing()
        }
    }
}
