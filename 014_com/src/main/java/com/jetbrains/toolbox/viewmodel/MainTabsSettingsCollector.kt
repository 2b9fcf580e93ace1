/*
 * Rebuilds the main tab list from each enterprise settings value and writes it straight into the
 * view model's shared state. Services is dropped only when settings exist and turn that tab off;
 * otherwise all three tabs show and the selected index is kept.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.settings.Tab

import kotlinx.coroutines.flow.FlowCollector

internal class MainTabsSettingsCollector(
    private val viewModel: MainTabsViewModel
) : FlowCollector<EnterpriseToolboxSettings?> {
    override suspend fun emit(settings: EnterpriseToolboxSettings?) {
        val tabs: List<Tab>
        val selectedTabIndex: Int

        if (settings != null && !settings.showServicesTab.value) {
            tabs = listOf(Tab.Tools, Tab.Projects)
            val currentIndex = viewModel._state.value.selectedTabIndex
            // With only two tabs, index 2 (Services) would be out of range for tabs[...], so the
            // selection falls back to Tools at 0.
            selectedTabIndex = if (currentIndex < 2) {
                currentIndex
            } else {
                0
            }
        } else {
            tabs = listOf(Tab.Tools, Tab.Projects, Tab.Services)
            selectedTabIndex = viewModel._state.value.selectedTabIndex
        }
        viewModel._state.value = MainTabsState(tabs, tabs[selectedTabIndex], selectedTabIndex)
    }
}
