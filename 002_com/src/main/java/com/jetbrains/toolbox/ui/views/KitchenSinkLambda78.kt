/*
 * Shows a primary-styled button in its disabled state; the click handler passed is empty.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

@Composable
fun RowScope.KitchenSinkLambda78() {
    Button("Button primary disabled", {}, isEnabled = false, isPrimary = true)
}
