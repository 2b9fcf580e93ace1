/*
 * Renders the LoremIpsum component with its default arguments inside a BoxScope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.LoremIpsum

internal object KitchenSinkLambda51 {
    @Composable
    fun BoxScope.Content() = LoremIpsum()
}
