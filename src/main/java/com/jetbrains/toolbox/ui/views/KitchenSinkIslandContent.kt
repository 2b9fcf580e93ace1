/*
 * Shows placeholder text inside a crystal Island container, giving the kitchen sink a sample of
 * that surface.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Island

internal object KitchenSinkIslandContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Island {
            Text("Lorem ipsum")
        }
    }
}
