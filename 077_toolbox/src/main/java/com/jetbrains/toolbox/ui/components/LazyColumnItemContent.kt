/*
 * Wraps a ListItem as a LazyItemScope item lambda for a lazy list.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class LazyColumnItemContent(
    private val item: ListItem,
    private val index: Int,
    private val currentIndex: MutableState<Int>,
) : @Composable LazyItemScope.() -> kotlin.Unit {

    @Composable
    operator override fun invoke(scope: LazyItemScope) {
        // Reading the shared currentIndex state here recomposes the item when the selection moves;
        // the item counts as selected only when both indexes match.
        item.content(index == currentIndex.value)
    }
}
