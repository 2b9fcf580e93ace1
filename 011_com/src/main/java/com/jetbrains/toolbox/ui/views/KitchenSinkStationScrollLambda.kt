/*
 * Shows the station examples in a scrollable column: calling an instance composes
 * StationComponents with the stored view model.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

class KitchenSinkStationScrollLambda(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun invoke() {
        // PaddingValues with one argument puts 2.5 units on all four sides, and StationComponents
        // fills the column.
        ScrollableColumn(offsetPadding = PaddingValues(2.5.unit), content = {
            StationComponents(viewmodel)
        })
    }
}
