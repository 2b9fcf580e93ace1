/*
 * Builds the main window: a header, a tabbed body for tools, projects and services with per-tab
 * search filters and hotkeys, and a footer of notifications. WidgetMain stacks the header above a
 * Box that holds MainPageBodyWithTabs and the enterprise dialogs, and it passes the tools tab body
 * in as a lambda. MainFooter reads accounts, enterprise config, the current screen, refresh status
 * and footer view-model state from composition locals and flows. From these it picks one status
 * message and then appends the progress lists. The notification helpers cast
 * LocalNotificationManager to NotificationManagerImpl, so that implementation must be the one
 * provided.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.CheckingForUpdatesMessage
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import com.jetbrains.toolbox.ui.components.DynamicErrorMessage
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.LicenseAgreementMessage
import com.jetbrains.toolbox.ui.components.LogCollectionProgressMessage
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
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The two warning messages are emitted straight into the caller's layout, outside the animated
 * column and the island color override that wrap the rest of the footer.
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
  // collectAsState subscribes to the account flows, so the warnings below recompose whenever the
  // active account changes.
  val activeJbaAccount = accountJbaProvider.activeAccount.collectAsState()
  val activeEnterpriseAccount = accountEnterpriseProvider.activeAccount.collectAsState()
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val enterpriseConfig = enterpriseConfigManager.config.collectAsState()
  val navigator = LocalNavigator.current
  val currentScreen = navigator.current.collectAsState()

  // The check compares with true, so a null account (nobody logged in) hides this warning and only
  // an existing, expired JBA account shows it.
  DynamicWarningMessage(
    isVisible = activeJbaAccount.value?.expired == true,
    modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
  ) {
    // TaggedText turns the [url] span into a link; clicking it logs a mouse-driven login event and
    // then opens the URI returned by initiateLogin.
    val s = i18n.tr("Your session has expired. Please [url]log in[/url] again.")
    TaggedText(
      s, onHrefOpen = remember(statisticsManager, uriHandler, accountJbaProvider) {
        {
          statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.LOGIN,
            FusEnums.UIGenerator.MOUSE
          )
          uriHandler.openUri(accountJbaProvider.initiateLogin())
        }
      },
    )
  }

  // Visible only when the enterprise config overrides auth and there is no enterprise account or
  // it has expired. Because the null test comes first and || short-circuits, the !! runs only for
  // a non-null account. Example: overridden with a null account shows it; overridden with a live
  // account hides it.
  DynamicWarningMessage(
    isVisible = (activeEnterpriseAccount.value == null || activeEnterpriseAccount.value!!.expired) && enterpriseConfig.value.isOverriddenAuth(),
    modifier = Modifier
      .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
      .testTag("OVERRIDDEN_AUTH_NOTIFICATION"),
  ) {
    MessageTextAndActions(
      i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you.")
    ) {
      MainFooterNestedContent(i18n)
    }
  }

  val refreshStatus = LocalApplicationsRefresher.current.status.collectAsState()

  val mainFooterUiState = mainFooterViewModel.state.collectAsState().value

  CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.notificationBackground) {
    Column(
      modifier = modifier.animateContentSize(animationSpec = fastTween()),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Only one of three messages is chosen, in priority order. A running refresh wins unless its
      // reason is WINDOW_SHOWN, so simply showing the window does not bring up the checking
      // message. Next comes the license agreement, and only on the Main screen. Otherwise the
      // self-update warning is shown.
      if (refreshStatus.value is ApplicationsRefreshStatus.Refreshing && (refreshStatus.value as ApplicationsRefreshStatus.Refreshing).reason != ModelUpdateReason.WINDOW_SHOWN) {
        CheckingForUpdatesMessage(notificationModifier)
      } else if (mainFooterUiState is MainFooterUiState.AwaitingEua && currentScreen.value == Screen.Main) {
        // with makes the AwaitingEua state the receiver, so LicenseAgreementMessage gets it as
        // this.
        with(mainFooterUiState as MainFooterUiState.AwaitingEua) {
          // Both callbacks are remembered per view model, so the message receives the same lambda
          // instances across recompositions.
          val onAccept = remember(mainFooterViewModel) { { mainFooterViewModel.eulaAccepted() } }
          val onDecline = remember(mainFooterViewModel) { { mainFooterViewModel.decline() } }
          LicenseAgreementMessage(this, notificationModifier, onAccept, onDecline)
        }
      } else {
        SelfUpdateWarningNotification(notificationModifier)
      }
      // The progress lists are appended after whichever message was chosen, whatever the branch
      // above.
      CWMNotificationsList(notificationModifier)
      LogCollectionNotificationsList(notificationModifier)
    }
  }
}

/**
 * Shows the notification manager's current warning in an error message whose visibility follows
 * the live state.
 */
@Composable
private fun ColumnScope.SelfUpdateWarningNotification(notificationModifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
  val notificationState = notificationManager.warning.collectAsState()
  // Keeps the last non-null warning so its content stays while the message hides
  var warningCopy by remember { mutableStateOf<SimpleNotification?>(notificationState.value) }

  // The effect reruns on each change of the warning and ignores nulls, so warningCopy only ever
  // moves to a newer warning.
  LaunchedEffect(notificationState.value) {
    if (notificationState.value != null)
      warningCopy = notificationState.value
  }

  // Visibility tracks the live value while the content reads warningCopy, so the last warning is
  // still drawn while the message hides.
  DynamicErrorMessage(
    isVisible = notificationState.value != null,
    modifier = notificationModifier
  ) {
    warningCopy?.let { notificationToDisplay ->
      VerticalZebra(
        spacing = 1.unit
      ) {
        SelfUpdateWarningNotificationContent(notificationToDisplay, i18n)
      }
    }
  }
}

/**
 * Renders one progress message per client progress entry, passing each entry's onCancel through.
 */
@Composable
private fun ColumnScope.CWMNotificationsList(notificationModifier: Modifier = Modifier) {
  val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
  val notificationList = notificationManager.clientProgressList.collectAsState()
  // Each element is destructured and its first component is ignored; only the progress holder is
  // used.
  for ((_, cwmProgress) in notificationList.value) {
    val progress = cwmProgress.progressFlow.collectAsState(null)
    // The flow is collected with null as its initial value, so an entry whose flow has not emitted
    // yet is skipped instead of showing an empty message.
    val item = progress.value ?: continue
    CwmProgressMessage(item, notificationModifier, cwmProgress.onCancel)
  }
}

/**
 * Same shape as CWMNotificationsList, but for log collection progress: entries whose flow has not
 * emitted yet render nothing.
 */
@Composable
private fun ColumnScope.LogCollectionNotificationsList(notificationModifier: Modifier = Modifier) {
  val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
  val notificationList = notificationManager.logCollectionProgressList.collectAsState()
  for ((_, logCollectionProgress) in notificationList.value) {
    val progress = logCollectionProgress.progressFlow.collectAsState(null)
    val item = progress.value ?: continue
    LogCollectionProgressMessage(item, notificationModifier, logCollectionProgress.onCancel)
  }
}

/**
 * Builds the tab items for whichever tabs the view model lists and wires their hotkeys, search
 * filters and tab switching. The tools content comes from the caller through toolsBody.
 */
@Composable
fun MainPageBodyWithTabs(
  updatesCount: Int,
  mainTabsViewModel: MainTabsViewModel,
  projectListViewModel: ProjectListViewModel,
  toolsBody: @Composable (
    filter: TextFieldValue,
    scrollState: ScrollState,
    emptyFilter: () -> Unit,
  ) -> Unit,
) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  val mainTabsState = mainTabsViewModel.state.collectAsState()

  // The subscription is keyed on the tab count, so shortcuts are registered again when a tab is
  // added or removed. Each shortcut logs a hotkey switch and then selects its tab.
  DisposableShortcutSubscription(mainTabsState.value.tabs.size) {
    addShortcut(ChangeTabToTools) {
      statisticsManager.logger.log(
        Fus.Counters.UI.selfTabs,
        FusEnums.UIAction.SWITCH,
        FusEnums.UIGenerator.HOTKEY
      )
      mainTabsViewModel.selectTab(Tab.Tools)
    }
    addShortcut(ChangeTabToProjects) {
      statisticsManager.logger.log(
        Fus.Counters.UI.selfTabs,
        FusEnums.UIAction.SWITCH,
        FusEnums.UIGenerator.HOTKEY
      )
      mainTabsViewModel.selectTab(Tab.Projects)
    }
    // The Services hotkey is registered only while that tab is present.
    if (mainTabsState.value.tabs.contains(Tab.Services)) {
      addShortcut(ChangeTabToServices) {
        statisticsManager.logger.log(
          Fus.Counters.UI.selfTabs,
          FusEnums.UIAction.SWITCH,
          FusEnums.UIGenerator.HOTKEY
        )
        mainTabsViewModel.selectTab(Tab.Services)
      }
    }
  }

  // Each tab keeps its own rememberSaveable filter, so switching tabs keeps each one's search
  // text.
  var toolFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
  var projectFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
  var serviceFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val toolsListScrollState = rememberScrollState()

  // Remembered without keys; the lambda reads and writes the delegated state, so it always sees
  // the current tool filter. It writes only when the text is non-empty.
  val emptyToolFilter = remember {
    {
      if (toolFilter.text.isNotEmpty())
        toolFilter = TextFieldValue("")
    }
  }

  // The shared search field shows the filter of the selected tab.
  val filter = when (mainTabsState.value.selectedTab) {
    Tab.Tools -> toolFilter
    Tab.Projects -> projectFilter
    Tab.Services -> serviceFilter
  }

  // Tab items are built in the order of the state's tab list, so an index from MainTabs maps back
  // to the same Tab in onTabSwitched.
  val tabs = mainTabsState.value.tabs.map {
    when (it) {
      // The badge shows the update count only when it is positive: 3 becomes "3", and 0 shows
      // nothing.
      Tab.Tools -> TabSwitchItemTitleImpl(
        title = it.title,
        titleDecoration = if (updatesCount > 0) updatesCount.toString() else null,
        hotkeyIndicator = {
          HotkeyTooltip(i18n.tr("Switch to tools"), arrayOf(ChangeTabToTools))
        },
        closable = false,
        contentPadding = PaddingValues(),
        content = {
          toolsBody(toolFilter, toolsListScrollState, emptyToolFilter)
        },
      )

      // The projects tab uses a composable title, and its navigate-to-tools action switches the
      // selected tab to Tools.
      Tab.Projects -> TabSwitchItemImpl(
        titleContent = { ProjectTabTitle() },
        hotkeyIndicator = {
          HotkeyTooltip(i18n.tr("Switch to projects"), arrayOf(ChangeTabToProjects))
        },
        closable = false,
        contentPadding = PaddingValues(),
        content = {
          ProjectsList(
            projectListViewModel,
            projectFilter.text,
            onEmptyFilter = {
              if (projectFilter.text.isNotEmpty())
                projectFilter = TextFieldValue("")
            },
            onNavigateToTools = { mainTabsViewModel.selectTab(Tab.Tools) },
          )
        },
      )

      // The services list receives only the text of its own filter.
      Tab.Services -> TabSwitchItemTitleImpl(
        title = it.title,
        hotkeyIndicator = {
          HotkeyTooltip(i18n.tr("Switch to services"), arrayOf(ChangeTabToServices))
        },
        closable = false,
        contentPadding = PaddingValues(),
        content = {
          ServicesList(serviceFilter.text)
        },
      )
    }
  }

  MainTabs(
    tabs = tabs,
    selectedTab = mainTabsState.value.selectedTab,
    selectedTabIndex = mainTabsState.value.selectedTabIndex,
    filter = filter,
    onTabSwitched = remember(statisticsManager, mainTabsViewModel, mainTabsState) {
      { newIndex, generator ->
        statisticsManager.logger.log(
          Fus.Counters.UI.selfTabs,
          FusEnums.UIAction.SWITCH,
          generator
        )
        mainTabsViewModel.selectTab(mainTabsState.value.tabs[newIndex])
      }
    },
    onFilterChanged = {
      when (mainTabsState.value.selectedTab) {
        Tab.Tools -> toolFilter = it
        Tab.Projects -> projectFilter = it
        else -> serviceFilter = it
      }
    },
    modifier = Modifier
      .padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
  )
}

/**
 * Lays out the whole main view from the view models passed in.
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
  Column(
    modifier = Modifier.focusClearer(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    MainHeader(selfUpdates, providerSelectorViewModel)

    Box(
      contentAlignment = Alignment.TopStart
    ) {
      // The installed-tools update count feeds the badge on the tools tab title.
      val updatesCount = toolsListViewModel.installed.collectAsState().value.updatesCount
      // emptyFilter serves both as the empty-filter action and as the search focus-up action, so
      // both clear the tools search text.
      MainPageBodyWithTabs(updatesCount, mainTabsViewModel, projectListViewModel) { filter, scrollState, emptyFilter ->
        ToolsList(
          toolsListViewModel,
          filter.text,
          scrollState,
          onEmptyFilter = emptyFilter,
          onSearchFocusUp = emptyFilter,
        )
      }

      // The dialogs come after the tabbed body in the same Box, so they are drawn on top of it.
      EnterpriseDialogs(
        toolboxVersionUpdateDialogViewModel = toolboxVersionUpdateDialogViewModel,
        licenseLimitDialogViewModel = licenseLimitDialogViewModel,
      )
    }
  }
}
