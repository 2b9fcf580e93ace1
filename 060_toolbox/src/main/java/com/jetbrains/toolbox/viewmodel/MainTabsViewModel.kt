/*
 * Holds the main page's tab selection as a read-only state flow, starting from the tab saved in
 * storage. selectTab updates that state first, then writes the choice back to storage, logs it to
 * statistics and finally calls onTabChanged.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainTabsViewModel(
    private val statisticsManager: StatisticsManager,
    private val storageManager: StorageManager,
    private val onTabChanged: (Tab) -> Unit
) {
    /**
     * Fixed order of the tabs, so Tools is index 0 and Projects is index 1.
     */
    private val tabs: List<Tab> = kotlin.collections.listOf(Tab.Tools, Tab.Projects)

    // Falls back to the first tab when the stored tab is not in the list
    private val selectedTabIndex =
        tabs.indexOfFirst { it == storageManager.storage.value.selectedMainPageTab }.coerceAtLeast(0)

    private val _state: MutableStateFlow<MainTabsState> = MutableStateFlow(
        MainTabsState(
            tabs = tabs,
            selectedTab = tabs[selectedTabIndex],
            selectedIndex = selectedTabIndex,
        )
    )

    val state: StateFlow<MainTabsState> = _state.asStateFlow()

    fun selectTab(tab: Tab) {
        // A tab outside this list is ignored, so nothing is stored, logged or reported for it.
        if (!state.value.tabs.contains(tab)) return
        // The index is looked up from the state's own list, so selecting Projects sets
        // selectedIndex to 1.
        _state.update { it.copy(selectedTab = tab, selectedIndex = it.tabs.indexOf(tab)) }
        storageManager.storage.update { it.copy(selectedMainPageTab = tab) }
        statisticsManager.logger.log(Fus.States.UI.tabs, tab)
        onTabChanged(tab)
    }

}
