package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.settings.Tab

/**
 * The main page's tabs, in order, and the selected one with its index in [tabs].
 */
data class MainTabsState(
  val tabs: List<Tab>,
  val selectedTab: Tab,
  val selectedTabIndex: Int,
)
