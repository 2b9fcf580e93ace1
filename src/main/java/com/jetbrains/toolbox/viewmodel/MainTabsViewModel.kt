/*
 * Keeps track of which main page tab is selected, seeding the choice from stored settings when
 * built. Each valid selection updates the state flow, stores the choice, logs a statistics event
 * and then calls onTabChanged, in that order.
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
    private val onTabChanged: (Tab) -> Unit,
) {
    /**
     * The order here fixes each tab's index: Tools is 0, Projects is 1.
     */
    private val tabs = listOf(Tab.Tools, Tab.Projects)
    private val _state: MutableStateFlow<MainTabsState>
    val state: StateFlow<MainTabsState>

    init {
        val tabIndex = tabs.indexOfFirst {
            it == storageManager.storage.value.selectedMainPageTab
        }.coerceAtLeast(0)
        _state = MutableStateFlow(MainTabsState(tabs, tabs[tabIndex], tabIndex))
        state = _state.asStateFlow()
    }

    fun selectTab(tab: Tab) {
        // A tab outside the list changes nothing: no state, storage, log or callback.
        if (tab !in state.value.tabs) {
            return
        }
        // Selecting Projects, for example, stores index 1 alongside it.
        _state.update { it.copy(selectedTab = tab, selectedTabIndex = it.tabs.indexOf(tab)) }
        storageManager.storage.update { it.copy(selectedMainPageTab = tab) }
        statisticsManager.logger.log(Fus.States.UI.tabs, tab)
        // Runs last, so the callback already sees the new state and stored tab.
        onTabChanged(tab)
    }
}
