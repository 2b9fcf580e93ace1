/*
 * Tracks which main tabs exist and which one is selected. It starts from the tab saved in storage
 * and then follows enterprise settings through MainTabsSettingsCollector, which replaces the
 * internal _state directly. Selecting a tab updates the state, saves the choice, logs it and calls
 * onTabChanged, in that order.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Tab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainTabsViewModel(
    private val statisticsManager: StatisticsManager,
    private val storageManager: StorageManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val onTabChanged: (Tab) -> Unit,
    coroutineScope: CoroutineScope
) {
    /**
     * Internal so the settings collector in this package can overwrite it; everything else reads
     * the read-only state.
     */
    internal val _state: MutableStateFlow<MainTabsState>
    val state: StateFlow<MainTabsState>

    init {
        val tabs = listOf(Tab.Tools, Tab.Projects, Tab.Services)
        // The stored tab must be one of these three tabs; for any other value, indexOfFirst
        // returns -1 and the lookup on the next line fails.
        val selectedTabIndex = tabs.indexOfFirst { it == storageManager.storage.value.selectedMainPageTab }
        _state = MutableStateFlow(MainTabsState(tabs, tabs[selectedTabIndex], selectedTabIndex))
        state = _state.asStateFlow()

        // Keep the visible tabs in sync with the enterprise settings
        coroutineScope.launch {
            enterpriseToolboxSettingsProvider.settings.collect(MainTabsSettingsCollector(this@MainTabsViewModel))
        }
    }

    fun selectTab(tab: Tab) {
        // A tab hidden by the current settings, such as Services when it is turned off, is
        // ignored, so nothing is saved, logged or reported for it.
        if (state.value.tabs.contains(tab)) {
            _state.update { it.copy(selectedTab = tab, selectedTabIndex = it.tabs.indexOf(tab)) }
            storageManager.storage.update { it.copy(selectedMainPageTab = tab) }
            statisticsManager.logger.log(Fus.States.UI.tabs, tab)
            onTabChanged(tab)
        }
    }
}
