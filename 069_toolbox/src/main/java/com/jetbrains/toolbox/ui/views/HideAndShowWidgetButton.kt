/*
 * Renders one labelled button whose click handler only forwards to the shared view model's
 * hideAndShowWidget call.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button

class HideAndShowWidgetButton(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Button(
            onClick = { viewmodel.hideAndShowWidget() },
            text = "Hide and Show Widget"
        )
    }
}
