/*
 * Draws the selected tab's body below a one-unit gap, clipped to the island outline.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandShape

@Composable
fun TabSwitchItemsContent(items: List<TabSwitchItemTitleImpl>, selectedTabIndex: Int) {
  // Separates the tab header from the body with one unit of height.
  Spacer(Modifier.height(1.unit))

  // Clipping to IslandShape cuts off anything drawn outside the island outline.
  TabSwitchTabContent(
    items = items,
    selectedTab = selectedTabIndex,
    modifier = Modifier.clip(IslandShape)
  )
}
