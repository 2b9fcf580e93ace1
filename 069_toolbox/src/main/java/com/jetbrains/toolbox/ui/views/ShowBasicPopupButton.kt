/*
 * Renders a single button that, when clicked, calls the view model's showBasicPopup and does
 * nothing else.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button

class ShowBasicPopupButton(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Button(
            onClick = { viewmodel.showBasicPopup() },
            text = "Show test popup"
        )
    }
}
