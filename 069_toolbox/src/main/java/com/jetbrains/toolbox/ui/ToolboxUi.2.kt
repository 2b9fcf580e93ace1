/*
 * Builds the main window content as a Compose UI. In the sidebar layout it keeps a single sidebar
 * entity as the stored mode and width, and drives an animated sidebar width from it. The stored
 * mode gives a displayed mode, which gives a target width, which feeds `animateDpAsState`, and
 * that animated value sizes the split pane. Toggles from the header or a double-click change the
 * stored entity and set a flag, so the next width change animates rather than snaps. Independent
 * of layout, it navigates to the initial screen and registers actions from the current settings.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.CompactSidebarWidth
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth
import com.jetbrains.toolbox.ui.views.HiddenSidebarWidth
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.toolbox.ui.views.WideModeSidebar
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.geometry.unit

/**
 * Holds the managers and coroutine scope that the composable content reads its view models,
 * settings and statistics logger from.
 */
class ToolboxUi(
  private val settingsManager: SettingsManager,
  private val statisticsManager: StatisticsManager,
  private val providerViewManager: ProviderViewManager,
  private val toolboxAppViewManager: ToolboxAppViewManager,
  private val coroutineScope: CoroutineScope
) {

  @Composable
  private fun MainContent(initialScreen: Screen) {
    val isWideMode: Boolean = LocalWideMode.current
    val navigator = LocalNavigator.current

    val currentScreenState = navigator.current.collectAsState()

    // `remember` keeps one mapped flow across recompositions. Only the partial settings projection
    // is observed from here.
    val partialInternalSettings = remember { settingsManager.settings.mapState { it.partialSettings() } }
      .collectAsState()

    // The dialog host is composed before the layout branch, so it exists in both the narrow and
    // the sidebar layouts.
    DialogHost(toolboxAppViewManager.settingsViewModel(coroutineScope))

    val currentScreen: Screen = currentScreenState.value

    // Screens that disallow navigation, and any non-wide window, get the body alone with no
    // sidebar or header toggle.
    if (!currentScreen.allowNavigation || !isWideMode) {
      MainScreenBody()
    }
    else {
      val winHeaderManager = LocalWindowHeaderContentManager.current
      val navigator = LocalNavigator.current

      val sidebarModeState = MainSidebarStateEntity.singleOrNull()

      val initialMode = sidebarModeState?.mode ?: SidebarMode.default
      // Keyed on the stored mode's ordinal, so this state is recreated whenever the stored mode
      // changes. For example, stored Full turning Compact yields Compact here, and the target
      // width becomes CompactSidebarWidth.
      val displayedMode = remember(initialMode.ordinal) { mutableStateOf(initialMode) }
      val targetWidth: Dp = when (displayedMode.value) {
        SidebarMode.Full -> MainSidebarStateEntity.singleOrNull()?.width ?: DefaultSidebarWidth
        SidebarMode.Compact -> CompactSidebarWidth
        SidebarMode.Hidden -> HiddenSidebarWidth
      }

      // True only between a user toggle and the end of the width animation it starts.
      val isUserAnimating = remember { mutableStateOf(false) }

      // Width changes snap unless an animated change was requested
      val animationSpec: AnimationSpec<Dp> = if (isUserAnimating.value) sidebarAnimationSpec() else snap()

      // The finished listener clears the flag, so later width changes, such as from a drag, snap
      // again.
      val currentWidthDp = animateDpAsState(
        targetWidth,
        animationSpec = animationSpec,
        finishedListener = { isUserAnimating.value = false }
      )

      // Full becomes Compact, and Compact or Hidden becomes Full. With no entity stored it changes
      // nothing. `remember` keeps one lambda instance.
      val changeSidebarStateFrom: ChangeScope.() -> Unit = remember {
        {
          val entity = MainSidebarStateEntity.singleOrNull()
          if (entity != null) {
            entity.mode = if (entity.mode == SidebarMode.Full) SidebarMode.Compact else SidebarMode.Full
          }
        }
      }

      val changeSidebarStateToDefault = changeDatabase(changeSidebarStateFrom)

      // Raises the flag after changing the stored mode, so the width change that follows uses
      // sidebarAnimationSpec instead of snap.
      val onToggleWithAnimation = remember(changeSidebarStateToDefault, isUserAnimating) {
        {
          changeSidebarStateToDefault()
          isUserAnimating.value = true
        }
      }

      // The header receives the same toggle as the double-click handler, so both paths animate the
      // same way.
      winHeaderManager.updateDefaultContent {
        MainSidebarHeader(navigator, this, onToggleWithAnimation)
      }

      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        val setWidth = changeDatabase { targetWidth: Dp ->
          MainSidebarStateEntity.singleOrNull()!!.width = targetWidth
        }
        val setMode = changeDatabase { targetMode: SidebarMode ->
          MainSidebarStateEntity.singleOrNull()!!.mode = targetMode
        }

        // One unit serves as the bottom padding of both the content and the sidebar.
        1.unit.let { padding ->
          HorizontalSplitPane(
            currentWidthDp.value,
            contentModifier = Modifier.padding(bottom = padding),
            sidebarMain = {
              Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
              ) {
                WideModeSidebar(
                  providerView = providerViewManager.providersListView(),
                  selfUpdateView = toolboxAppViewManager.selfUpdateViewModel(),
                  modeSpec = SidebarModeSpec(displayedMode.value, isUserAnimating.value),
                  modifier = Modifier.fillMaxSize()
                    .padding(PaddingValues(start = 1.unit, top = 0.unit, end = 0.unit, bottom = padding))
                )
              }
            },
            content = { MainScreenBody() },
            onDoubleClick = {
              statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDoubleClick)
              onToggleWithAnimation()
            },
            onDragEnd = { newWidth: Dp ->
              onSidebarDrag(displayedMode, setWidth, setMode, newWidth)
            }
          )
        }

        // Reruns syncSidebar whenever the stored mode or the computed target width changes.
        LaunchedEffect(initialMode, targetWidth) {
          syncSidebar(initialMode, targetWidth)
        }
      }
    }

    // Keyed on initialScreen, so navigation happens once per initial screen value, not on every
    // recomposition.
    LaunchedEffect(initialScreen) {
      navigator.navigate(initialScreen)
    }

    // Called on each recomposition with the latest partial settings value.
    RegisterActions(partialInternalSettings.value)
  }
}
