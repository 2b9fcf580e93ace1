/*
 * Captures an indicator composable together with its tab positions so it can later be invoked with
 * no arguments.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

class TabSwitchIndicatorContent(
    private val indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    private val tabPositions: List<TabSwitchTabPosition>
) {
    @Composable
    operator fun invoke() {
        indicator(tabPositions)
    }
}
