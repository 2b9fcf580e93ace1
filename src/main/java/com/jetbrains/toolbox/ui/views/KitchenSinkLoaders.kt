/*
 * Draws ten loaders with progress from 0.1 to 1.0, then one loader with no progress given.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Loader

@Composable
fun RowScope.KitchenSinkLoaders() {
    for (i in 1..10) {
        // The float divisor avoids integer division, which would give 0 for every i below 10.
        val value = i / 10f
        Loader(
            progress = value
        )
    }

    Loader()
}
