/*
 * Holds one progress value and renders a Loader set to it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Loader

internal class KitchenSinkProgressLambda(val progressFloat: Float) {
    @Composable
fun Content() = Loader(progress = progressFloat)
}
