/*
 * Stacks the given content in a column spaced 1.5 units apart, with field paddings set to zero for
 * everything composed inside it.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings
import org.jetbrains.crystal.layout.SpacedColumn

val IslandInputWidth = 50.unit

@Composable
fun IslandFieldColumn(content: @Composable ColumnScope.() -> Unit) {
    // The zero padding reaches only composables nested under this provider, so fields outside keep
    // their own LocalFieldPaddings value.
    CompositionLocalProvider(LocalFieldPaddings provides PaddingValues(0.unit)) {
        SpacedColumn(spacing = 1.5.unit, content = content)
    }
}
