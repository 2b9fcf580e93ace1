/*
 * Renders the selected tab item's content when invoked from a callback that receives a column
 * scope.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class TabSwitchSelectedContent(
        private val selectedItem: TabSwitchItem
) {
        @Composable
        operator fun invoke(scrollableColumn: ColumnScope) {
                selectedItem.content.invoke()
        }
}
