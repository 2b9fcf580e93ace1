/*
 * Renders an item's content and marks it selected only when its index equals the value of the
 * current index state.
 */
package components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
@Suppress("unused")
fun ListItemSelectedContent(scope: LazyItemScope, item: ListItem, index: Int, currentIndex: MutableState<Int>) {
    item.content(index == currentIndex.value)
}
