/*
 * Supplies pieces of the main window: a text menu item with a hotkey, an enterprise login warning,
 * small getters and setters for Compose state, and tab-switch shortcuts. The getters read
 * `.value`, so a composable that calls them during composition recomposes when that state changes.
 * The setters write `.value`, which makes those readers recompose. Each shortcut logs a statistics
 * event and then asks `MainTabsViewModel` to select a tab. `ShortcutSubscriptionScope` controls
 * how long the shortcuts stay registered.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.warning
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.viewmodel.MainTabsState
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import java.util.UUID
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier = Modifier) {
  // Wraps the plain string in a `Text` and passes it as the content lambda to the overload that
  // takes the hotkey and modifier.
  MenuItemWithHotkey(hotkey, modifier) {
    Text(text)
  }
}

/**
 * Shows a warning icon with a tooltip, a small gap and a filled "Log in" link, in that order. The
 * default tint is the yellow status color from the current palette, read when the composable runs.
 */
@Composable
private fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Color = CrystalPalette.Statuses.yellow.current) {
  val accountManager = LocalAccountManager.current
  val enterpriseAccountProvider = accountManager.enterprise
  val i18n = LocalI18n.current
  val urlHandler = LocalUriHandler.current

  // The company name from the machine config fills the `{{companyName}}` placeholder. The same
  // text serves as the tooltip area text and as the icon's tooltip.
  val text = i18n.tr("Log in to use IDEs, plugins, and configurations approved by {{companyName}}.", "companyName" to actualConfig.companyName)
  TooltipArea(
    text,
    customContent = {
      Icon(Gateway.warning, size = 3.unit, padding = 2.25.unit, tooltip = text, tint = iconTint)
    },
  )
  // A half-unit gap keeps the icon from touching the link.
  Spacer(Modifier.width(0.5.unit))

  // The login URI comes from `initiateLogin` only when the link is clicked, not during
  // composition, and the current URI handler opens it. The `loginButton` test tag lets UI tests
  // find this link.
  Link(
    i18n.tr("Log in"),
    modifier = Modifier.testTag("loginButton"),
    isFilled = true,
    onClick = { urlHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig)) }
  )
}

/**
 * Reads the current config; the caller recomposes when it changes.
 */
internal fun mainHeaderEnterpriseConfig(enterpriseConfig: State<EnterpriseConfig>) = enterpriseConfig.value

private fun mainHeaderJetBrainsAccount(activeJbaAccount: State<JetBrainsAccount?>) = activeJbaAccount.value

internal fun mainHeaderEnterpriseAccount(activeEnterpriseAccount: State<ToolboxEnterpriseAccount?>) = activeEnterpriseAccount.value

internal fun mainHeaderRefreshStatus(refreshStatus: State<ApplicationsRefreshStatus>) = refreshStatus.value

internal fun mainHeaderSelfUpdates(selfUpdates: State<SelfUpdateViewState>) = selfUpdates.value

/**
 * Reads the overridden-auth "got it" flag. The setter below writes it back, which recomposes any
 * composable that read it.
 */
private fun mainHeaderOverriddenAuthGotIt(overriddenAuthGotItState: MutableState<Boolean>) = overriddenAuthGotItState.value

private fun setMainHeaderOverriddenAuthGotIt(overriddenAuthGotItState: MutableState<Boolean>, value: Boolean) { overriddenAuthGotItState.value = value }

private fun notificationListRefreshStatus(refreshStatus: State<ApplicationsRefreshStatus>) = refreshStatus.value

/**
 * Returns the current list of notifications, each paired with its `UUID`.
 */
private fun cwmNotificationsListValue(notificationList: State<List<Pair<UUID, NotificationManagerImpl.Companion.CWMNotification>>>) = notificationList.value

private fun cwmProgressItemState(progressState: State<NotificationManagerImpl.Companion.CWMNotification.ProgressItem?>) = progressState.value

private fun mainPageProjects(projects: State<ProjectListViewState>) = projects.value

private fun mainPageTabsState(tabsState: State<MainTabsState>) = tabsState.value

/**
 * The getter and setter pair for the tool filter text. Writing a new `TextFieldValue` updates the
 * field's text and selection.
 */
private fun mainPageToolFilter(toolFilter: MutableState<TextFieldValue>) = toolFilter.value

private fun setMainPageToolFilter(toolFilter: MutableState<TextFieldValue>, value: TextFieldValue) { toolFilter.value = value }

/**
 * Registers the tab hotkeys in the given scope. The tab list is read once, when this is called. A
 * later change to `tabsState` does not add or remove the Services shortcut until this function
 * runs again.
 */
private fun mainPageShortcuts(
  statisticsManager: StatisticsManager,
  mainTabsViewModel: MainTabsViewModel,
  tabsState: State<MainTabsState>,
  disposableShortcutSubscription: ShortcutSubscriptionScope,
) {
  disposableShortcutSubscription.addShortcut(ChangeTabToTools) {
    // Logs the switch with the `HOTKEY` generator before changing the tab, so keyboard switches
    // are counted apart from other ways of switching. Every shortcut here logs the same counter.
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    mainTabsViewModel.selectTab(Tab.Tools)
  }
  disposableShortcutSubscription.addShortcut(ChangeTabToProjects) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    mainTabsViewModel.selectTab(Tab.Projects)
  }
  // The services shortcut is only registered while the services tab is shown
  if (mainPageTabsState(tabsState).tabs.contains(Tab.Services)) {
    disposableShortcutSubscription.addShortcut(ChangeTabToServices) {
      statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
      mainTabsViewModel.selectTab(Tab.Services)
    }
  }
}
