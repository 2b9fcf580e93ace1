/*
 * Builds the settings screen as a view with two tabs, Settings and About, where the caller's
 * selectedTab state picks which one shows. Managers for statistics, accounts, navigation, i18n and
 * enterprise config are read from composition locals and passed down to the tab contents. The
 * flags for the tools, proxy and advanced sections live here rather than in the tab content; the
 * global ones use rememberSaveable. Switching tabs writes the new tab back and logs a usage event,
 * and leaving composition disposes the caller's highlighted field.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparatorDefaultPadding as ViewDelimiterDefaultPadding
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DiskUsageViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.DefaultTabSwitchContentPadding as defaultTabSwitchContentPadding
import org.jetbrains.crystal.geometry.unit

@Composable
fun Settings(
  updates: SelfUpdateViewModel,
  selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
  highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None),
  diskUsageViewModel: DiskUsageViewModel,
  navigateBackOnLogin: Boolean = false,
) {
  val statisticsManager = LocalStatisticsManager.current
  val accountManager = LocalAccountManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  // collectAsState is called without an initial value, so isConnected() yields a StateFlow, and
  // this screen recomposes whenever the connection flag changes.
  val isConnectedToEnterprise by enterpriseConfigManager.isConnected().collectAsState()

  // Captured once with no keys, so changing highlightedField.value after the first composition
  // does not update this state.
  val highlightedFormFieldState = remember {
    mutableStateOf(HighlightedFormField(highlightedField.value))
  }

  val toolsExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
  // The local flags start expanded only when the highlighted field sits in that section; for
  // example, FormFields.Proxy opens the proxy section while the tools section stays collapsed.
  val toolsExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.ShellScripts) }
  val proxyExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
  val proxyExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.Proxy) }
  val advancedExpandedState = rememberSaveable { mutableStateOf(false) }

  // This flag is shared by the auth event collector and the Settings tab content, so a canceled
  // login reported by one is seen by the other.
  val loginCanceledState = remember { mutableStateOf(false) }

  val localScope = rememberCoroutineScope()
  // The effect is keyed on Unit, so collection starts once when the flag is true and is cancelled
  // if the flag turns false or the screen leaves composition.
  if (navigateBackOnLogin) {
    LaunchedEffect(Unit) {
      accountManager.jba.authEvent.collect(SettingsAuthEventCollector(navigator, loginCanceledState))
    }
  }

  View(
    viewTitle = ViewTitle(trl("Toolbox App"), trl("Settings")),
    isNavigationContent = selectedTab.value == SettingsTabs.About,
    headerContent = {
      CompositionLocalProvider(
        LocalContentColor provides SECONDARY_TEXT_COLOR.current,
        LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha,
      ) {
        SettingsContent(i18n, statisticsManager, navigator)
      }
    },
    contentPadding = PaddingValues(0.unit),
    scrollable = false,
  ) {
    // Tab order must match the SettingsTabs entries. The selected index comes from the enum
    // ordinal, and a click maps back through entries[newTabIndex]. Clicking the second tab gives
    // index 1, which must be SettingsTabs.About.
    GatewayAwareTabSwitch(
      listOf(
        TabSwitchItemTitleImpl(i18n.tr("Settings")) {
          SettingsTabContent(
            highlightedFormFieldState = highlightedFormFieldState,
            loginCanceled = loginCanceledState,
            updates = updates,
            diskUsageViewModel = diskUsageViewModel,
            isConnectedToEnterprise = isConnectedToEnterprise,
            accountManager = accountManager,
            statisticsManager = statisticsManager,
            toolsExpandedGlobalState = toolsExpandedGlobalState,
            toolsExpandedLocalState = toolsExpandedLocalState,
            proxyExpandedGlobalState = proxyExpandedGlobalState,
            proxyExpandedLocalState = proxyExpandedLocalState,
            advancedExpandedState = advancedExpandedState,
          )
        },
        TabSwitchItemTitleImpl(
          i18n.tr("About"),
          contentPadding = PaddingValues(
            APP_HORIZONTAL_PADDING,
            defaultTabSwitchContentPadding.calculateTopPadding(),
            APP_HORIZONTAL_PADDING,
            defaultTabSwitchContentPadding.calculateBottomPadding(),
          ),
        ) {
          AboutTabContent(updates, i18n, statisticsManager)
        },
      ),
      selectedTab.value.ordinal,
      { newTabIndex, eventGenerator ->
        selectedTab.value = SettingsTabs.entries[newTabIndex]
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
          action = FusEnums.UIAction.OPEN
          generator = eventGenerator.toFusUIGenerator()
          // Only index 0 logs SETTINGS; any other index, including any tab added later, is logged
          // as ABOUT.
          tab = when (newTabIndex) {
            0 -> FusEnums.UITab.SETTINGS
            else -> FusEnums.UITab.ABOUT
          }
        }
      },
    )
  }

  DisposableEffect(Unit) {
    onDispose {
      // Runs only when Settings leaves composition, not when tabs switch, so the highlight
      // persists while the user moves between tabs.
      disposeHighlightedField(highlightedField)
    }
  }
}

@Composable
private fun AccountDelimiter() {
  // Keeps the default vertical padding and replaces only the sides with the app's horizontal
  // padding.
  ViewDelimiter(
    PaddingValues(
      APP_HORIZONTAL_PADDING,
      ViewDelimiterDefaultPadding.calculateTopPadding(),
      APP_HORIZONTAL_PADDING,
      ViewDelimiterDefaultPadding.calculateBottomPadding(),
    )
  )
}
