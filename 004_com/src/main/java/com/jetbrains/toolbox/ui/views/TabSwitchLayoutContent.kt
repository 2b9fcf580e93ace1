/*
 * Builds a tab switcher from an ordered tab map. It turns the current selection into an index,
 * then passes that index to both the header and the body.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.decorations.HighlightTarget

@Composable
fun TabSwitchLayoutContent(
  tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
  selectedTab: MutableState<GatewayEnvironmentTab>,
  highlightedElement: MutableState<HighlightTarget>,
) {
  // Keys and values come from the same map, so position i in items matches key i. For example,
  // keys A and B with B selected give index 1, while a missing tab gives 0 and leaves selectedTab
  // unchanged.
  val items = tabs.values.toList()
  // Falls back to the first tab when the selected one is not among the available tabs
  val selectedTabIndex = if (tabs.containsKey(selectedTab.value)) tabs.keys.indexOf(selectedTab.value) else 0

  TabSwitchLayout(
    header = { TabSwitchHeaderContent(items, selectedTabIndex, selectedTab, tabs, highlightedElement) },
    tabContent = { TabSwitchItemsContent(items, selectedTabIndex) }
  )
}
