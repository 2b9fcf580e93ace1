/*
 * Provides a single composable button that forwards every click to the view model's showTestWindow
 * method and nothing more.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button

class ShowTestWindowButton(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Button(
            onClick = { viewmodel.showTestWindow() },
            text = "Show test window"
        )
    }
}
