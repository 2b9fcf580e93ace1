package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.LoremIpsum

/**
 * Same as KitchenSinkLambda72: LoremIpsum with its defaults.
 */
internal object KitchenSinkLambda53 {
    @Composable
    fun BoxScope.Content() = LoremIpsum()
}
