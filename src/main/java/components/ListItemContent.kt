/*
 * Renders an item's content in its unselected form, without using the lazy item scope.
 */
package components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
@Suppress("unused")
fun ListItemContent(scope: LazyItemScope, item: ListItem) {
    item.content(false)
}
