/*
 * Draws a full-width tab row whose click handler turns the clicked index into a
 * GatewayEnvironmentTab, stores it in selectedTab and clears any highlighted element.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun BoxScope.GatewayEnvironmentTabContent(
    items: List<TabSwitchItemTitleImpl>,
    selectedTabIndex: Int,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
    highlightedElement: MutableState<HighlightTarget?>
) {
    TabSwitchTabRow(
        items,
        selectedTabIndex,
        { index, _ ->
            val tab = tabs.keys.elementAtOrNull(index) ?: return@TabSwitchTabRow
            selectedTab.value = tab
            highlightedElement.value = null
        },
        Modifier.fillMaxWidth(),
        spacing = 0.unit,
        verticalPadding = 3.25.unit
    )
}
