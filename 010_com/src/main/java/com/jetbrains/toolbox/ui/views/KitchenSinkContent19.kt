/*
 * Shows two toggles side by side that share one boolean state. The first toggle flips it, and the
 * second is disabled and mirrors the first. The state is remembered inside the Row, so it survives
 * recomposition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit

object KitchenSinkContent19 {
    @Composable fun RowScope.invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(2.unit),
            verticalAlignment = Alignment.Top,
        ) {
            var state1 by remember { mutableStateOf(false) }
            Toggle(state = state1, onCheckedChange = {state1 = it})
            // Its callback is empty, so only the first toggle can change what this toggle shows.
            Toggle(state = state1, onCheckedChange = { }, enabled = false)
        }
    }
}
