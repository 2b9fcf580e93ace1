package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends while animating the list until the indexed item leads the viewport.
 */
private suspend fun scrollToLazyListItem(state: LazyListState, index: Int) {
    state.animateScrollToItem(index)
}
