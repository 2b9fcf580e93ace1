/*
 * Shows the IDE services examples in a scrollable column: calling an instance composes
 * IdeServicesComponents with the stored view model.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

class KitchenSinkIdeServicesScrollLambda(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun invoke() {
        // The padding of 2.5 units goes on every side as offsetPadding, and the content lambda
        // supplies the column's children.
        ScrollableColumn(offsetPadding = PaddingValues(2.5.unit), content = {
            IdeServicesComponents(viewmodel)
        })
    }
}
