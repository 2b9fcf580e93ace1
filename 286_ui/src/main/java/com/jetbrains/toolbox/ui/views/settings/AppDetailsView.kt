/*
 * Renders the settings screen in two layouts. The wide layout hands everything to AppSettingsPage.
 * The narrow layout builds the settings and self-update view models, sets the view title and fires
 * a one-time field highlight. It then shows a tab switch with a Settings tab and, only when the
 * settings model offers an about model, an About tab. Picking a tab replaces the current screen
 * with a new Settings screen for that tab and reports the switch. When the screen asks for it, an
 * automatic login navigates back.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.troubleshooting.UploadFileService
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.AppSettingsPage
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.LocalOnInputEventDelay as localOnInputEventDelay
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import kotlinx.coroutines.flow.collectLatest

class AppDetailsView(private val toolboxAppViewManager: ToolboxAppViewManager, private val localLogCollector: LocalLogCollector, private val uploadFileService: UploadFileService) : UiRenderer<Screen.Settings> {
  @Composable
  override fun renderWide(data: Screen.Settings) {
    AppSettingsPage(data, localLogCollector, uploadFileService)
  }

  @Composable
  override fun render(data: Screen.Settings) {
    val scope = rememberComputationScope()
    // remember keeps one settings view model per composition, built on the scope from the line
    // above, so recompositions reuse it instead of asking the manager again.
    val settingsViewModel = remember { toolboxAppViewManager.settingsViewModel(scope) }
    val selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() }
    val state by settingsViewModel.state.collectAsState()
    ViewTitleEffect(ViewTitle(state.title, rightActionButton = data.initialSelectedTab.toTitle()))

    // The initial highlight is requested only once per screen instance
    if (!data.highlightConsumed) {
      // The flag is set on the screen data before the request, so later recompositions of the same
      // screen skip it; a null field requests nothing.
      data.highlightConsumed = true
      data.initialHighlightedField?.let {
        localHighlightController.current.request(target = it)
      }
    }

    View(data) {
      val navigator = LocalNavigator.current
      val i18n = LocalI18n.current

      val initialSelectedTab: SettingsTabs = data.initialSelectedTab
      val navigateBackOnLogin = data.navigateBackOnLogin

      val localUpdateState by selfUpdateViewModel.state.collectAsState()
      val tabs = listOfNotNull(
        TabSwitchItemTitleImpl(
          title = i18n.tr("Settings"),
          scrollable = false,
          contentPadding = PaddingValues(),
          content = {
            CompositionLocalProvider(localOnInputEventDelay provides 400L) {
              // Input events inside the settings list see an input delay of 400 through the
              // composition local.
              AppSettingsList(null, settingsViewModel, selfUpdateViewModel)
            }
          },
        ),
        settingsViewModel.about?.let { aboutViewModel ->
          TabSwitchItemTitleImpl(
            title = i18n.tr("About"),
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { AboutApp(localUpdateState, aboutViewModel, localLogCollector, uploadFileService) }
          )
        },
      )

      // The selected position is the initial tab's ordinal, and a picked index maps back through
      // SettingsTabs.entries, so the tab list order and the enum order line up.
      val selectedIndex = initialSelectedTab.ordinal
      val onIndexChange = remember(navigator, settingsViewModel) {
        { index: Int, eventGen: EventGenerator ->
          navigator.replace(
            Screen.Settings(SettingsTabs.entries[index])
          )
          // Index 0 reports SETTINGS; any other index reports ABOUT.
          val uiTab = when (index) {
            0 -> FusEnums.UITab.SETTINGS
            else -> FusEnums.UITab.ABOUT
          }
          settingsViewModel.onTabSwitch(uiTab, eventGen.toFusUIGenerator())
        }
      }
      TabSwitch(
        tabs = tabs,
        selectedIndex = selectedIndex,
        onIndexChange = onIndexChange
      )

      // Keyed on the flag, so the effect restarts when it changes. collectLatest keeps collecting
      // while the view is composed and goes back on each automatic login. Without an accounts
      // model nothing is collected.
      LaunchedEffect(navigateBackOnLogin) {
        if (navigateBackOnLogin) {
          val navViewModel = settingsViewModel.accounts
          navViewModel?.loggedInAutomatically?.collectLatest { navigator.back() }
        }
      }
    }
  }
}
