/*
 * Builds the settings screen and its shared settings list. Settings shows a titled view with a tab
 * switch. The switch always holds a Settings tab and holds an About tab only when the model
 * exposes about data. Each switch is written back into selectedTab and reported to the model. When
 * Settings leaves composition it clears the caller's highlight target, and on request it navigates
 * back after an automatic login. AppSettingsList places the settings sections in a scrolling zebra
 * column, and the highlight target decides which collapsible sections start expanded.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Show settings
 *
 * @param model provides settings
 * @param navigateBackOnLogin navigates back when the user gets logged in automatically
 */
@Composable
fun Settings(
  model: SettingsViewModel,
  selfUpdateModel: SelfUpdateViewModel,
  selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
  highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
  navigateBackOnLogin: Boolean = false
) {
  // Collecting as state recomposes the view whenever the model's state flow emits, so the title
  // follows the model.
  val state by model.state.collectAsState()

  // The About tab reads self-update state from here, so update progress re-renders that tab.
  val selfUpdatesState by selfUpdateModel.state.collectAsState()

  val navigator = LocalNavigator.current

  val i18n = LocalI18n.current

  // This is remembered once, so it captures the highlight target only at first composition. Later
  // writes to highlightedField do not change it.
  val highlightedFormFieldState = remember {
    mutableStateOf(
      HighlightedElement(
        highlightedField.value
      )
    )
  }

  View(
    viewTitle = ViewTitle(
      title = state.title,
      navigationTitle = trl("Settings")
    ),
    contentPaddings = PaddingValues(0.unit)
  ) {
    // listOfNotNull drops the About entry when model.about is null, leaving a single Settings tab
    // at index 0.
    TabSwitch(
      items = listOfNotNull(
        TabSwitchItemTitleImpl(
          i18n.tr("Settings"),
          // The tab scrolls itself.
          scrollable = false,
          contentPadding = PaddingValues()
        ) {
          SettingsTab(
            highlightedFormFieldState = highlightedFormFieldState,
            model = model,
            selfUpdateModel = selfUpdateModel,
            highlightedField = highlightedField
          )
        },
        model.about?.let { aboutState ->
          TabSwitchItemTitleImpl(
            i18n.tr("About"),
            scrollable = false,
            contentPadding = PaddingValues()
          ) {
            AboutTab(
              aboutState,
              selfUpdatesState
            )
          }
        }),
      selectedTabIndex = selectedTab.value.ordinal,
      onSwitch = remember(selectedTab, model) {
        { it: Int, eventGenerator: EventGenerator ->
          selectedTab.value = SettingsTabs.entries[it]
          // The tab index is used twice: as an ordinal into SettingsTabs and for the FUS tab. This
          // relies on tab order matching enum order. Index 0 reports SETTINGS and any other index,
          // such as 1, reports ABOUT.
          val newTab = when (it) {
            0 -> FusEnums.UITab.SETTINGS
            else -> FusEnums.UITab.ABOUT
          }
          // The UI event source is converted to its FUS form so the model can log how the switch
          // happened.
          model.onTabSwitch(newTab, eventGenerator.toFusUIGenerator())
        }
      },
      modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
    )
  }

  /**
   * View is active as long as we compose it -> view highlighting ends when we leave the composition.
   */
  DisposableEffect(Unit) {
    onDispose {
      // Clearing the caller's state on dispose limits a highlight to the current visit. On a later
      // visit the highlight is not seen again unless it is set anew.
      highlightedField.value = null
    }
  }

  /**
   * Navigate back when the user gets logged in automatically
   */
  LaunchedEffect(navigateBackOnLogin) {
    if (navigateBackOnLogin) {
      // collectLatest suspends for as long as the effect runs and calls navigator.back on every
      // emission. The effect restarts when navigateBackOnLogin changes. If accounts or its flow is
      // null, nothing is collected.
      model.accounts?.loggedInAutomatically?.collectLatest {
        navigator.back()
      }
    }
  }
}

/**
 * Each section has two expansion flags. The global flag is saveable, so it survives state
 * restoration, and it starts collapsed. The local flag is plain remembered state and only survives
 * recomposition.
 */
@Composable
fun AppSettingsList(
  devEnvironmentViewModel: DevEnvironmentViewModel?,
  model: SettingsViewModel?,
  selfUpdateModel: SelfUpdateViewModel?,
  highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
  scrollableColumnPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit)
) {
  val toolsExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
  // The local flag is seeded from the highlight target. For example, a ShellScripts target opens
  // the tools section on first composition.
  val toolsExpandedLocalState = remember {
    mutableStateOf(highlightedField.value == FormFields.ShellScripts)
  }

  val proxyExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
  val proxyExpandedLocalState = remember {
    // The proxy section starts open only when the highlight target is FormFields.Proxy.
    mutableStateOf(highlightedField.value == FormFields.Proxy)
  }

  val internalExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
  val internalExpandedLocalState = remember {
    // The troubleshooting highlight opens the internal section.
    mutableStateOf(highlightedField.value == FormFields.Troubleshooting)
  }

  // By default the list is padded 1 unit horizontally and 2.5 units vertically, with a gap of 1.5
  // units between zebra rows.
  ScrollableColumn(contentPadding = scrollableColumnPadding) {
    VerticalZebra(gap = 1.5.unit) {
      SettingsList(
        model,
        selfUpdateModel,
        devEnvironmentViewModel,
        toolsExpandedGlobalState,
        toolsExpandedLocalState,
        proxyExpandedGlobalState,
        proxyExpandedLocalState,
        internalExpandedGlobalState,
        internalExpandedLocalState
      )
    }
  }

}

/**
 * Separator aligned with the start and end of the default field paddings
 */
@Composable
internal fun AccountSeparator() = ViewSeparator(
  padding = PaddingValues(
    start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
    end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current)
  )
)
