/*
 * Helpers for the main view: they order gateway providers, map menu clicks and hotkeys to
 * navigation targets, read and write the Compose state holders the view passes in, and switch tabs
 * while logging a usage counter. Provider lists go through sortProviders before hotkeys are bound,
 * so hotkey positions follow the sorted bundled order. Tab switching from clicks and from
 * shortcuts both log the switch first and then ask MainTabsViewModel to select the tab. Filter
 * text is routed to one of three separate states, chosen by the currently selected tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.NotificationManagerImpl.Companion.CWMNotification
import com.jetbrains.toolbox.ui.NotificationManagerImpl.Companion.CWMNotification.ProgressItem
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.viewmodel.MainTabsState
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.input.Hotkey
import java.util.UUID

/**
 * Must be assigned before getSortKey runs; reading a lateinit property that is still unset throws
 * UninitializedPropertyAccessException.
 */
private lateinit var wellKnownProviderOrder: List<String> 

// Providers missing from the well-known order sort after all known ones.
private fun getSortKey(provider: ProviderSelectorViewState): Int {
    // indexOf yields -1 for an absent id, which is mapped to Int.MAX_VALUE; with order ["a","b"],
    // id "b" gives 1 and id "z" gives Int.MAX_VALUE.
    return wellKnownProviderOrder.indexOf(provider.id)
        .takeIf { it != -1 }
            ?: Int.MAX_VALUE
}

/**
 * Returns bundled and external providers as separate sorted lists; input order is discarded.
 */
private fun sortProviders(providers: List<ProviderSelectorViewState>): Providers {
    // Splits by isBundled, keeping each entry in exactly one of the two lists.
    val (bundledProviders, externalProviders) = providers.partition { it.isBundled() }

    // Sorts by well-known position, then by name; all unknown bundled providers share
    // Int.MAX_VALUE, so among themselves they sort by name alone.
    val sortedBundledProviders = bundledProviders.sortedWith(
        compareBy<ProviderSelectorViewState> { getSortKey(it) }
            .thenBy { it.name }
    )

    // External providers ignore the well-known order and sort only by name.
    val sortedExternalProviders = externalProviders.sortedWith(
        compareBy { it.name }
    )

    return Providers(sortedBundledProviders, sortedExternalProviders)
}

private fun providerItemClick(provider: ProviderSelectorViewState, navigator: Navigator) {
    handleProvidersMenuClick(navigator, provider.id)
}


/**
 * Any id other than the two reserved ones is treated as a gateway provider id.
 */
private fun handleProvidersMenuClick(navigator: Navigator, id: String) {
    val target = when (id) {
        "local" -> Screen.Main
        "recents" -> Screen.Recents
        else -> Screen.GatewayProvider(id)
    }

    navigator.navigate(target)
}

/**
 * Hotkey i opens bundled provider i, so bindings follow the order produced by sortProviders.
 */
private fun registerBundledProviderHotkeys(
    providers: Providers,
    bundledProvidersHotkeys: List<Hotkey>,
    navigator: Navigator,
    scope: ShortcutSubscriptionScope) {
    // The hotkey list must be at least as long as bundledProviders, otherwise indexing throws
    // IndexOutOfBoundsException.
    providers.bundledProviders.forEachIndexed { index, provider ->
        scope.addShortcut(bundledProvidersHotkeys[index], true) {
            // Shares the click path, so a hotkey and a menu click reach the same screen.
            providerItemClick(provider, navigator)
        }
    }
}

/**
 * The read and write helpers below only access State.value; writing a MutableState lets Compose
 * recompose readers of that state.
 */
private fun readEnterpriseConfig(state: State<EnterpriseConfig?>): EnterpriseConfig? {
    return state.value
}

private fun readJetBrainsAccount(state: State<JetBrainsAccount?>): JetBrainsAccount? {
    return state.value
}

private fun readEnterpriseAccount(state: State<ToolboxEnterpriseAccount?>): ToolboxEnterpriseAccount? {
    return state.value
}

private fun readRefreshStatus(state: State<ApplicationsRefreshStatus>): ApplicationsRefreshStatus? {
    return state.value
}

private fun readNotificationList(state: State<List<Pair<UUID, CWMNotification>>>): List<Pair<UUID, CWMNotification>> {
    return state.value
}

private fun readProgressItem(state: State<ProgressItem?>): ProgressItem? {
    return state.value
}

private fun readTabsState(state: State<MainTabsState>): MainTabsState {
    return state.value
}

private fun readToolFilter(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun writeToolFilter(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun readProjectFilter(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun writeProjectFilter(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}


private fun readServiceFilter(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun writeServiceFilter(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun readBrowseSpaceProjects(state: MutableState<String>): String {
    return state.value
}

private fun writeBrowseSpaceProjects(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * newIndex is a position in the current tabs list, not a Tab value.
 */
private fun onTabSelected(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>,
    newIndex: Int,
    generator: FusEnums.UIGenerator) {

    // Logged before selection, so the counter is recorded even if the index lookup below throws.
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
    // An index outside the tabs list throws IndexOutOfBoundsException.
    mainTabsViewModel.selectTab(readTabsState(tabsState).tabs[newIndex])
}

/**
 * One text field feeds three filters; each tab keeps its own filter text between switches.
 */
private fun onFilterChanged(
    tabsState: State<MainTabsState>,
    toolFilter: MutableState<TextFieldValue>,
    projectFilter: MutableState<TextFieldValue>,
    serviceFilter: MutableState<TextFieldValue>,
    it: TextFieldValue) {

    // Tabs other than Tools and Projects all write to the service filter.
    when (readTabsState(tabsState).selectedTab) {
        Tab.Tools -> writeToolFilter(toolFilter, it)
        Tab.Projects -> writeProjectFilter(projectFilter, it)
        else -> writeServiceFilter(serviceFilter, it)
    }
}

private fun registerMainTabShortcuts(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>,
    scope: ShortcutSubscriptionScope) {

    // Tools and Projects shortcuts are registered unconditionally, each logging a HOTKEY-generated
    // switch.
    scope.addShortcut(ChangeTabToTools) {
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Tools)
    }

    scope.addShortcut(ChangeTabToProjects) {
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Projects)
    }

    // Checked once when registration runs: a Services tab added later gets no shortcut unless this
    // function is called again.
    if (readTabsState(tabsState).tabs.contains(Tab.Services)) {
        scope.addShortcut(ChangeTabToServices) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Services)
        }
    }
}
