/*
 * Binds an indicator composable to a fixed list of tab positions so it can later be invoked with
 * no arguments.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

internal class TabSwitchIndicatorContent(
        private val indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
        private val tabPositions: List<TabSwitchTabPosition>
) {
        @Composable
        operator fun invoke() {
                indicator(tabPositions)
        }
}
