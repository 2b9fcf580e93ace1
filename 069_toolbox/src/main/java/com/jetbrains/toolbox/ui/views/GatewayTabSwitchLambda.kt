/*
 * Renders the Gateway environment tab switcher as a callable composable object. It converts the
 * tab map into a title list and a selected index, then passes both to the two content lambdas of
 * TabSwitchLayout. The selection and highlight states are handed through unchanged, so every
 * composable that receives them shares the same values.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import org.jetbrains.crystal.IslandShape
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit

internal class GatewayTabSwitchLambda(
    val tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
    val selectedTab: MutableState<GatewayEnvironmentTab>,
    val highlightedElement: MutableState<HighlightTarget>
) {
    @Composable
    operator fun invoke() {
        // Titles and keys come from the same map, so position i in items and in tabs.keys refers
        // to the same tab.
        val items: List<TabSwitchItemTitleImpl> = tabs.values.toList()
        // Falls back to the first tab when the selected one is not available
        val selectedTabIndex = if (tabs.containsKey(selectedTab.value)) {
            // With keys A, B, C in that order and B selected, the index is 1.
            tabs.keys.indexOf(selectedTab.value)
        } else {
            0
        }

        TabSwitchLayout(
            null,
            {
               TabSwitchLayoutContent(items, selectedTabIndex, selectedTab, tabs, highlightedElement)
            },
            {
                Spacer(Modifier.height(1.unit))
                // Uses the same items and index as the first lambda, so the content shown matches
                // the selected title.
                TabSwitchTabContent(
                    items = items,
                    selectedIndex = selectedTabIndex,
                    modifier = Modifier.clip(IslandShape)
                )
            })
    }
}
