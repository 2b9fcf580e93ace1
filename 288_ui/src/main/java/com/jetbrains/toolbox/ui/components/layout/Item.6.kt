/*
 * Private composable helpers that lay out parts of an item: a title row with an optional trailing
 * action, description blocks, a fixed-size icon box and a click guard. The row and column helpers
 * take their scope as a parameter and run their content inside it with apply. The click guard
 * reads and writes a shared MutableState flag.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
private fun SpacedRowContent(
    action: (@Composable BoxScope.() -> Unit)?,
    title: @Composable RowScope.() -> Unit,
    spacedRow: RowScope,
) {
    // apply makes the RowScope the receiver, so weight and alignByBaseline resolve for the title
    // row.
    spacedRow.apply {
        // Weight 1f gives the title all width the action leaves, and alignByBaseline lines its
        // baseline up with the action's.
        Row(
            modifier = Modifier
                .weight(weight = 1f)
                .alignByBaseline(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Titles are rendered with the h3 text style
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h3) {
                title()
            }
        }

        // With no action, the title row takes the whole width.
        if (action != null) {
            alignedByBaseline {
                Box(contentAlignment = Alignment.Center) {
                    action()
                }
            }
        }
    }
}

@Composable
private fun DescriptionContent(description: @Composable ColumnScope.() -> Unit, column: ColumnScope) {
    column.apply {
        description()
    }
}

// Invokes the click handler only once; later clicks are ignored
private fun ClickableItemOnClick(onClick: () -> Unit, clickedState: MutableState<Boolean>) {
    // The flag is set only after onClick returns, so if onClick throws, a later click calls it
    // again.
    if (!isClickableItemClicked(clickedState)) {
        onClick()
        setClickableItemClicked(clickedState, true)
    }
}

@Composable
private fun LargeItemIcon(iconContent: @Composable (size: Dp) -> Unit, size: Dp) {
    // requiredSize ignores parent constraints; the box is one unit taller than wide (size 10 units
    // gives 10 by 11), and the centered icon still gets size.
    Box(
        modifier = Modifier.requiredSize(
            width = size,
            height = size + 1.unit
        ),
        contentAlignment = Alignment.Center,
    ) {
        iconContent(size)
    }
}

@Composable
private fun LargeItemDescription(description: @Composable ColumnScope.() -> Unit, column: ColumnScope) {
    column.apply {
        // A 0.75 unit gap sits above the description, unlike DescriptionContent, which adds none.
        VSpacer(0.75.unit)
        description()
    }
}
