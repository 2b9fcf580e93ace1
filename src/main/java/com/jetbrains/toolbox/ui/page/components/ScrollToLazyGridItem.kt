/*
 * Suspends while animating the grid until the indexed item leads the viewport.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollToLazyGridItem(state: LazyGridState, index: Int) {
    state.animateScrollToItem(index)
}
