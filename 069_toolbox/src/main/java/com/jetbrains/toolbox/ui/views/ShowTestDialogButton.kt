/*
 * Draws one button whose only behaviour is calling showTestDialog on the shared view model
 * whenever it is clicked.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button

class ShowTestDialogButton(private val viewmodel: KitchenSinkViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Button(
            onClick = { viewmodel.showTestDialog() },
            text = "Show test dialog"
        )
    }
}
