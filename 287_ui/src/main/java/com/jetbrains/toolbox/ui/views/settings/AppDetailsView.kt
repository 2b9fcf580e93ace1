/*
 * Renders the app settings screen in two layouts. The wide layout hands off to AppSettingsPage.
 * The narrow layout creates a settings view model and a self-update view model and publishes the
 * screen title. It requests a field highlight once, then shows a Settings tab, plus an About tab
 * when the view model has about data. Choosing a tab replaces the current screen with a Settings
 * screen for that tab and reports the switch to the view model.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.troubleshooting.UploadFileService
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.AppSettingsPage
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.LocalHighlightController

class AppDetailsView(
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val localLogCollector: LocalLogCollector,
    private val uploadFileService: UploadFileService
) : UiRenderer<Screen.Settings> {
  @Composable
  override fun renderWide(data: Screen.Settings) {
    AppSettingsPage(data, localLogCollector, uploadFileService)
  }

  @Composable
  override fun render(data: Screen.Settings) {
    val scope = rememberComputationScope()
    // remember keeps the same view model across recompositions; it is built with the computation
    // scope remembered just above.
    val vm = remember { toolboxAppViewManager.settingsViewModel(scope) }
    val selfUpdateModel = remember { toolboxAppViewManager.selfUpdateViewModel() }
    val state by vm.state.collectAsState()

    ViewTitleEffect(ViewTitle(title = state.title, subTitle = toTitle(data.initialSelectedTab)))

    // The initial highlight request is issued only once per screen instance
    if (!data.highlightConsumed) {
      // The flag is stored on the screen data and set before the request, so later recompositions
      // of this screen skip the request.
      data.highlightConsumed = true
      data.initialHighlightedField?.let { LocalHighlightController.current.request(it) }
    }

    View(data) {
      val navigator = LocalNavigator.current
      val i18n = LocalI18n.current
      val navigateBackOnLogin = data.navigateBackOnLogin
      val selfUpdates by selfUpdateModel.state.collectAsState()
      // listOfNotNull drops the About tab when vm.about is null, leaving a single Settings tab at
      // index 0.
      val tabs = listOfNotNull(
        TabSwitchItemTitleImpl(
          title = i18n.tr("Settings"),
          isDisabled = false,
          contentPadding = PaddingValues(),
          content = {
            CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
              AppSettingsList(null, vm, selfUpdateModel)
            }
          }
        ),
        vm.about?.let {
          TabSwitchItemTitleImpl(
            title = i18n.tr("About"),
            isDisabled = false,
            contentPadding = PaddingValues(),
            content = {
              AboutApp(selfUpdates, it, localLogCollector, uploadFileService)
            }
          )
        }
      )

      // The switch handler turns an index back into a tab through SettingsTabs.entries, so tab
      // positions and enum ordinals must match.
      val selectedTabIndex = data.initialSelectedTab.ordinal
      // Keyed on navigator and vm, so TabSwitch receives the same lambda until one of them
      // changes.
      val onTabSwitch = remember(navigator, vm) {
        { index: Int, generator: EventGenerator ->
          navigator.replace(Screen.Settings(SettingsTabs.entries[index]))

          // Index 0 is reported as SETTINGS and any other index as ABOUT.
          val uiTab = if (index == 0) {
            FusEnums.UITab.SETTINGS
          } else {
            FusEnums.UITab.ABOUT
          }
          vm.onTabSwitch(uiTab, generator.toFusUIGenerator())
        }
      }

      TabSwitch(
        values = tabs,
        selected = selectedTabIndex,
        onTabSwitch = onTabSwitch
      )

      // The effect restarts whenever the login navigation flag changes and is cancelled when this
      // content leaves composition.
      LaunchedEffect(navigateBackOnLogin) {
        navigateBackOnLoginEffect(navigateBackOnLogin, vm, navigator)
      }
    }
  }
}
