/*
 * Shows a Button labelled "Button primary" with primary set to true, placed in the row scope it is
 * called with.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

@Suppress("ktlint", "detekt")
object KitchenSinkPrimaryButton {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Button(
            "Button primary",
            onClick = {
            },
            primary = true,
        )
    }
}
