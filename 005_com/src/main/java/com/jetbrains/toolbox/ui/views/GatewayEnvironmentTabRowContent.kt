/*
 * Wraps the tab row in an Island with uneven padding and passes every argument through unchanged,
 * so selection and highlight handling stay in GatewayEnvironmentTabContent.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun RowScope.GatewayEnvironmentTabRowContent(
    items: List<TabSwitchItemTitleImpl>,
    selectedTabIndex: Int,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
    highlightedElement: MutableState<HighlightTarget?>
) {
    // Padding runs start, top, end, bottom: 2.5 units before the tabs, 1.5 after them, 0.25 above
    // and 0.75 below.
    Island(contentPadding = PaddingValues(2.5.unit, 0.25.unit, 1.5.unit, 0.75.unit)) {
        GatewayEnvironmentTabContent(
            items,
            selectedTabIndex,
            selectedTab,
            tabs,
            highlightedElement
        )
    }
}
