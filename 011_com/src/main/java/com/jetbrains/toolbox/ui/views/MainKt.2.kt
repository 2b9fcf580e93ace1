/*
 * Provides Compose pieces for the main page: a text-only menu item overload, an enterprise login
 * warning, tab-switching hotkeys, and small read and write helpers over Compose state holders. The
 * warning reads the account manager, translations and URI handler from composition locals, so it
 * only works inside a composition that provides them. Each hotkey first logs a usage counter and
 * then asks the navigator to change the tab. The read helpers return the current value of a state,
 * and the write helpers replace that value.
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
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.warning as Warning
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import java.util.UUID

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.CrystalPalette

// Menu item whose content is plain text.
@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier = Modifier) {
  // Delegates to the slot-based overload and passes the string as a Text composable, so hotkey
  // handling stays in one place.
  MenuItemWithHotkey(hotkey = hotkey, modifier = modifier) { Text(text) }
}

/**
 * Draws a tinted warning icon with a tooltip, then a small gap, then an underlined "Log in" link.
 * Clicking the link asks the enterprise account provider to start a login for this config and
 * opens the URI it returns.
 */
@Composable
private fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Color = CrystalPalette.Statuses.yellow.current) {
  val accountManager = LocalAccountManager.current
  val enterpriseAccountProvider = accountManager.enterprise
  val i18n: I18n = LocalI18n.current
  val urlHandler = LocalUriHandler.current
  // The {{companyName}} placeholder is filled from the pair argument. The same translated text is
  // used for both the tooltip and the icon's accessibility description.
  val warningMessage = i18n.tr("Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
                               "companyName" to actualConfig.companyName)

  TooltipArea(tooltip = warningMessage) {
    Icon(resource = Gateway.Warning,
         iconSize = 2.25.unit,
         size = 3.unit,
         description = warningMessage,
         tint = iconTint)
  }

  // A half-unit gap keeps the icon from touching the link text.
  Spacer(Modifier.width(0.5.unit))
  Link(text = i18n.tr("Log in"), underline = true) {
    // initiateLogin runs inside the click handler, not during composition, so a login is only
    // started when the user actually clicks.
    urlHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig))
  }
}

/**
 * Like the other read helpers, this just returns state.value. When it is called during
 * composition, Compose records the read, so the caller recomposes whenever the value changes.
 */
private fun readEnterpriseConfig(state: State<EnterpriseConfig?>): EnterpriseConfig? = state.value

private fun readActiveAccount(state: State<JetBrainsAccount?>): JetBrainsAccount? = state.value

internal fun readRefreshStatus(state: State<ApplicationsRefreshStatus>): ApplicationsRefreshStatus = state.value

internal fun readSelfUpdates(state: State<SelfUpdateViewState?>): SelfUpdateViewState? = state.value

private fun readNotificationRefreshStatus(state: State<ApplicationsRefreshStatus>): ApplicationsRefreshStatus = state.value

private fun readNotificationList(
  state: State<List<Pair<UUID, NotificationManagerImpl.Companion.CWMNotification>>>
): List<Pair<UUID, NotificationManagerImpl.Companion.CWMNotification>> = state.value

private fun readProgressItem(state: State<NotificationManagerImpl.Companion.CWMNotification.ProgressItem?>): NotificationManagerImpl.Companion.CWMNotification.ProgressItem? = state.value

private fun readProjects(state: State<ProjectListViewState>): ProjectListViewState = state.value

/**
 * Registers one shortcut each for the Tools, Projects and Services tabs. Every handler logs the
 * selfTabs counter with the SWITCH action and the HOTKEY generator before changing the tab, so
 * these switches are recorded as keyboard-driven.
 */
private fun ShortcutSubscriptionScope.addMainPageShortcuts(
  statisticsManager: StatisticsManager,
  navigator: Navigator
) {
  addShortcut(ChangeTabToTools) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    navigator.changeTab(Tab.Tools)
  }
  addShortcut(ChangeTabToProjects) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    navigator.changeTab(Tab.Projects)
  }
  addShortcut(ChangeTabToServices) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
    navigator.changeTab(Tab.Services)
  }
}

private fun readMainPageTab(state: State<Tab>): Tab = state.value

private fun readToolFilter(state: MutableState<TextFieldValue>): TextFieldValue = state.value

/**
 * Replaces the whole TextFieldValue, including its selection and composition range, not only the
 * text. Any composable that read this state recomposes afterwards.
 */
private fun writeToolFilter(state: MutableState<TextFieldValue>, value: TextFieldValue) {
  state.value = value
}

private fun readProjectFilter(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun writeProjectFilter(state: MutableState<TextFieldValue>, value: TextFieldValue) {
  state.value = value
}

private fun readServiceFilter(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun writeServiceFilter(state: MutableState<TextFieldValue>, value: TextFieldValue) {
  state.value = value
}

/**
 * Unlike the filter states, this one holds a plain String rather than a TextFieldValue, so it
 * carries no selection information.
 */
private fun readBrowseSpaceProjects(state: MutableState<String>): String = state.value
