/*
 * Builds the main window. WidgetMain stacks a header above a tabbed body and the enterprise
 * dialogs. MainPageBodyWithTabs turns the tab view model's state into tab items, hotkeys and
 * per-tab filters. MainFooter shows account warnings and a license-agreement prompt. Data comes in
 * as StateFlows collected from view models and composition locals, and user actions go back out as
 * view model calls, logged statistics events or opened URIs. The only state held here is the three
 * filter texts and the tools list scroll position.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.LicenseAgreementMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.layout.views.MainHeader
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.MainFooterUiState
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TaggedText
import androidx.compose.material.Text
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Renders up to three notices: a jba session-expired warning, an enterprise auth-expired warning,
 * and the license agreement prompt, which shows only on the main screen while the footer state
 * awaits the EUA.
 */
@Composable
fun MainFooter(
    mainFooterViewModel: MainFooterViewModel,
    modifier: Modifier = Modifier,
    notificationModifier: Modifier = Modifier,
) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val accountJbaProvider = accountManager.jba
    val accountEnterpriseProvider = accountManager.enterprise
    // Both active accounts are collected as state, so each warning appears or disappears when its
    // provider publishes a new account value.
    val activeJbaAccount by accountJbaProvider.activeAccount.collectAsState()
    val activeEnterpriseAccount by accountEnterpriseProvider.activeAccount.collectAsState()
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    val navigator = LocalNavigator.current
    val currentScreen by navigator.current.collectAsState()
    // The warning shows only when a jba account is active and expired; with no active account the
    // elvis yields false.
    DynamicWarningMessage(activeJbaAccount?.expired ?: false,
        Modifier.padding(start = 1.unit,
            end = 1.unit,
            bottom = 1.unit)) {
        TaggedText(text = i18n.tr("Your session has expired. Please [url]log in[/url] again."),
            onLinkClick = remember(statisticsManager, uriHandler, accountJbaProvider) {
                {
                    statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount,
                        FusEnums.UIAction.LOGIN,
                        FusEnums.UIGenerator.MOUSE,
                        "Unknown")
                    // The login is started by handing the URI returned by initiateLogin to the
                    // platform URI handler.
                    uriHandler.openUri(accountJbaProvider.initiateLogin())
                }
            })
    }
    // Shown only when the enterprise config overrides auth and there is no active enterprise
    // account or it is expired. Because || short-circuits, the expired flag is read only when an
    // account is present.
    DynamicWarningMessage((activeEnterpriseAccount == null || activeEnterpriseAccount?.expired!!) && enterpriseConfig.isOverriddenAuth,
        Modifier.padding(start = 1.unit,
            end = 1.unit,
            bottom = 1.unit)
            .testTag("OVERRIDDEN_AUTH_NOTIFICATION")) {
        MessageTextAndActions(i18n.tr(
            "The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you.")) {
            // remember with no keys keeps the same empty click lambda across recompositions.
            Link(text = i18n.tr("Got it"), onClick = remember { {} })
        }
    }
    // Reading .value from the collected State subscribes this composable, so it recomposes
    // whenever the footer state changes.
    val mainFooterUiState = mainFooterViewModel.state.collectAsState().value
    // Everything inside picks up the notification background as its island color, including the
    // license message.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.notificationBackground) {
        // animateContentSize smooths the height change when the license message appears or
        // disappears.
        Column(modifier = modifier.animateContentSize(fastTween()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The `is` check smart-casts mainFooterUiState to AwaitingEua for
            // LicenseAgreementMessage. The screen check hides the prompt once navigation leaves
            // Screen.Main, even if the EUA is still pending.
            if (mainFooterUiState is MainFooterUiState.AwaitingEua && currentScreen == Screen.Main) {
                LicenseAgreementMessage(mainFooterUiState,
                    notificationModifier,
                    onShowEuaClick = remember(mainFooterViewModel) { mainFooterViewModel::acceptEua },
                    onCancel = remember(mainFooterViewModel) {
                        mainFooterViewModel::declineEua
                    })
            }
        }
    }
}

/**
 * Builds one tab item per entry in the view model's tab list and registers a hotkey for each tab.
 * The single shared filter field is routed to the selected tab's own filter. Tools content comes
 * from the toolsBody slot, which receives the tools filter, the scroll state and a callback that
 * clears the filter.
 */
@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (
        toolsFilter: TextFieldValue,
        toolsListScrollState: ScrollState,
        clearToolFilter: () -> Unit
    ) -> Unit,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val tabsState = mainTabsViewModel.state.collectAsState()

    // The tab count is passed to the subscription. Inside the block, the Services hotkey is added
    // only if that tab is in the list when the block runs. For example, with tabs [Tools,
    // Projects] two shortcuts are added, and with Services present there are three.
    DisposableShortcutSubscription(tabsState.value.tabs.size) {
        // Each hotkey logs a SWITCH event with HOTKEY as its generator before selecting the tab,
        // mirroring how onTabChange logs clicks with the generator it is given.
        addShortcut(ChangeTabToTools) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs,
                FusEnums.UIAction.SWITCH,
                FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Tools)
        }

        addShortcut(ChangeTabToProjects) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs,
                FusEnums.UIAction.SWITCH,
                FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Projects)
        }

        if (tabsState.value.tabs.contains(Tab.Services)) {
            addShortcut(ChangeTabToServices) {
                statisticsManager.logger.log(Fus.Counters.UI.selfTabs,
                    FusEnums.UIAction.SWITCH,
                    FusEnums.UIGenerator.HOTKEY)
                mainTabsViewModel.selectTab(Tab.Services)
            }
        }
    }

    // Each tab keeps its own saveable filter, so switching back to a tab restores the text typed
    // there earlier.
    var toolsFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var projectsFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var serviceFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val toolsListScrollState = rememberScrollState()
    // The lambda is remembered without keys, yet it still sees the latest toolsFilter because the
    // delegated var reads its state object on each call. State is written only when the text is
    // non-empty.
    val emptyToolFilter = remember { {
        if (toolsFilter.text.isNotEmpty()) {
            toolsFilter = TextFieldValue("")
        }
    } }
    // The when has no else, so it must list every Tab value. Its result is the text shown in the
    // shared filter field for the selected tab.
    val currentFilter = when (tabsState.value.selectedTab) {
        Tab.Tools -> toolsFilter
        Tab.Projects -> projectsFilter
        Tab.Services -> serviceFilter
    }
    MainTabs(
        items = tabsState.value.tabs.map {
            when (it) {
                // Only the Tools tab has a badge: updatesCount 3 shows "3", while 0 or less shows
                // none.
                Tab.Tools -> TabSwitchItemTitleImpl(
                    Tab.Tools.title,
                    content = {
                        toolsBody(toolsFilter, toolsListScrollState, emptyToolFilter)
                    },
                    badge = if (updatesCount > 0) updatesCount.toString() else null,
                    tooltip = { HotkeyTooltip(i18n.tr("Switch to tools"), ChangeTabToTools) },
                    scrollable = false,
                    contentPadding = PaddingValues(),
                )
                // Projects uses TabSwitchItemImpl with its own Text composable as the tab title,
                // not a title string.
                Tab.Projects -> TabSwitchItemImpl(
                    tabContent = { Text(Tab.Projects.title) },
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to projects"), ChangeTabToProjects)
                    },
                    scrollable = false,
                    contentPadding = PaddingValues(),
                    content = {
                        ProjectsList(
                            projectsViewModel = projectListViewModel,
                            filter = projectsFilter.text,
                            onSwitchToToolsListRequest = remember(mainTabsViewModel) { {
                                mainTabsViewModel.selectTab(Tab.Tools)
                            } },
                        )
                    }
                )
                Tab.Services -> TabSwitchItemTitleImpl(
                    Tab.Services.title,
                    content = {
                        ServicesList(
                            filter = serviceFilter.text,
                        )
                    },
                    tooltip = { HotkeyTooltip(i18n.tr("Switch to services"), ChangeTabToServices) },
                    scrollable = false,
                    contentPadding = PaddingValues(),
                )
            }
        },
        selectedTab = tabsState.value.selectedTab,
        selectedTabIndex = tabsState.value.selectedTabIndex,
        filter = currentFilter,
        onTabChange = remember(statisticsManager, mainTabsViewModel, tabsState) {
            { selectedTabIndex: Int, uiGenerator: FusEnums.UIGenerator ->
                statisticsManager.logger.log(Fus.Counters.UI.selfTabs,
                    FusEnums.UIAction.SWITCH,
                    uiGenerator)
                mainTabsViewModel.selectTab(tabsState.value.tabs[selectedTabIndex])
            }
        },
        modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
        onFilterChange = remember(tabsState) {
            {
                when (tabsState.value.selectedTab) {
                    Tab.Tools -> toolsFilter = it
                    Tab.Projects -> projectsFilter = it
                    else -> serviceFilter = it
                }
            }
        })
}

/**
 * Lays out the header above a Box holding the tabbed body and the enterprise dialogs. Box overlaps
 * its children, and the dialogs, composed last, draw on top of the tabs.
 */
@Composable
fun WidgetMain(
    mainTabsViewModel: MainTabsViewModel,
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
) {
    Column(modifier = Modifier.focusClearer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        MainHeader(selfUpdates, providerSelectorViewModel)
        Box {
            MainPageBodyWithTabs(
                toolsListViewModel.installed.collectAsState().value.updatesCount,
                mainTabsViewModel,
                projectListViewModel) { toolsFilter, toolsListScrollState, _ ->
                ToolsList(toolsListViewModel = toolsListViewModel,
                    filter = toolsFilter.text,
                    scrollState = toolsListScrollState)
            }
            // The enterprise dialogs get their own view models and are composed after the tabs,
            // within the same Box.
            EnterpriseDialogs(toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel)
        }
    }
}
