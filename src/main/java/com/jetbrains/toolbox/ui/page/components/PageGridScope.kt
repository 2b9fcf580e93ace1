package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.Modifier

/**
 * Extends FlowRowScope, so items can also use row modifiers such as weight.
 */
interface PageGridScope : FlowRowScope {
    /**
     * Modifier for an item placed in a [PageGrid].
     */
    fun Modifier.gridItem(): Modifier
}
