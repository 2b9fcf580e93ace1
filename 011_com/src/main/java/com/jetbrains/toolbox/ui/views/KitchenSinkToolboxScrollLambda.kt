/*
 * Calling an instance composes ToolboxAppComponents with the stored view model inside a scrollable
 * column. The Toolbox, station and IDE services scroll wrappers all use the same layout.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * All examples for Toolbox components
 */
class KitchenSinkToolboxScrollLambda(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun invoke() {
        // The padding of 2.5 units goes on every side as offsetPadding, and the content lambda
        // supplies the column's children.
        ScrollableColumn(offsetPadding = PaddingValues(2.5.unit), content = {
            ToolboxAppComponents(viewmodel)
        })
    }
}
