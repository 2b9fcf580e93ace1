/*
 * Lays out form content as a spaced column: fields get only horizontal paddings through
 * LocalFieldPaddings, while the vertical padding becomes the gap between children.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.layout.SpacedColumn

/**
 * Fields composed inside read LocalFieldPaddings, which is set here to the start and end padding
 * with top and bottom zeroed.
 */
@Composable
fun FormColumn(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit
) = CompositionLocalProvider(
    LocalFieldPaddings provides FormColumnDefaults.FieldPaddings,
) {
    // The gap is the sum of DefaultFieldPaddings' top and bottom values.
    SpacedColumn(
        gap = FormColumnDefaults.Gap,
        modifier = modifier,
        horizontalAlignment = horizontalAlignment,
        content = content
    )
}
