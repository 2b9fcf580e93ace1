/*
 * Wraps a ListItem as the body of a lazy-list sticky header.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class LazyColumnStickyHeaderItem(private val item: ListItem) : @Composable LazyItemScope.() -> kotlin.Unit {

    @Composable
    operator override fun invoke(scope: LazyItemScope) {
        // Headers never show a selected state, so the content always receives false.
        item.content(false)
    }
}
