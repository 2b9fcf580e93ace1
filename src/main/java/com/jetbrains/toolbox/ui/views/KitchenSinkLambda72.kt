/*
 * Renders placeholder lorem ipsum text; it is declared on BoxScope, so it can only be called
 * within box content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.LoremIpsum

@Composable
fun BoxScope.KitchenSinkLambda72() {
    LoremIpsum()
}
