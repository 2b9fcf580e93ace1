/*
 * Holds one shared composable lambda that draws nothing, for filling content slots.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable

@Suppress("RedundantVisibilityModifier")
internal object ComposableSingletonsViewKt {
    val emptyContent: @Composable () -> Unit = {
        // Empty content
    }
}
