/*
 * Collects UI usage statistics from window and sidebar state and sends them to the statistics
 * logger held by fus. On construction it starts five coroutines in the given scope, and they run
 * independently of one another. One turns each window-manager state into a performance counter,
 * two log a shown counter tagged with a window id name, and one logs debounced main window size
 * changes. The last registers a feature-state reporter that logs the main window size and the
 * sidebar mode.
 */
package com.jetbrains.toolbox.ui.telemetry

import androidx.compose.ui.unit.DpSize
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.FeatureStateReporterEntity
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowStateEntity
import com.jetbrains.toolbox.window.WindowState
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.query
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class UiStatisticsSubmitterWorker(scope: CoroutineScope,
                                  private val fus: StatisticsManager,
                                  private val windowManager: WindowManager) {

  init {
    scope.launch {
      // Each emitted state is mapped to exactly one counter, and the when covers all three
      // WindowState values.
      windowManager.windowState.collect { state ->
        when (state) {
          WindowState.Shown -> updateWindowState(WindowState.Shown)
          WindowState.Hidden -> updateWindowState(WindowState.Hidden)
          WindowState.Closed -> updateWindowState(WindowState.Closed)
        }
      }
    }

    scope.launch { reportMainWindowSize() }

    scope.launch { reportMainWindowOpenEvents() }
    scope.launch { reportTrayWidgetOpenEvents() }

    scope.launch {
      // The reporter is created inside a change transaction; its block logs a size only if a
      // WindowStateEntity for the main window id exists and has a non-null size.
      change {
        with(FeatureStateReporterEntity) { create {
          WindowStateEntity.getOrNull(MainWindowManager.mainWindowId)?.size?.let {
            reportMainWindowSize(it)
          }

          reportSideBarState()
        } }
      }
    }
  }

  private fun reportSideBarState() {
    val sidebarState = MainSidebarStateEntity.singleOrNull()

    // With no sidebar entity, the mode falls back to SidebarMode.default and the width to
    // DefaultSidebarWidth.
    val sideBarModeEntity = sidebarState?.mode ?: SidebarMode.default

    val state = when (sideBarModeEntity) {
      SidebarMode.Hidden -> FusEnums.SidebarState.Hidden
      SidebarMode.Compact -> FusEnums.SidebarState.Compact
      SidebarMode.Full -> FusEnums.SidebarState.Full
    }

    // Width is sent only in Full mode, while Hidden and Compact log null.
    val width = when (sideBarModeEntity) {
      SidebarMode.Hidden -> null
      SidebarMode.Compact -> null
      // toInt truncates the Dp value, so 240.7 is logged as 240.
      SidebarMode.Full -> (sidebarState?.width ?: DefaultSidebarWidth).value.toInt()
    }

    fus.logger.logVararg(Fus.States.UI.mainSidebarState) {
      this.state = state
      this.width = width
    }
  }


  private suspend fun reportMainWindowOpenEvents() {
    // The counter's argument is the window id name, and it is logged for each non-null result the
    // query collects.
    query { WindowEntity.getOrNull(MainWindowManager.mainWindowId) }.filterNotNullMaybe().collect {
      fus.logger.log(Fus.Counters.WindowManagement.windowShownEvent,
                     KnownWindowIds.mainWindow.name)
    }
  }

  private suspend fun reportTrayWidgetOpenEvents() {
    query { WindowEntity.getOrNull(KnownWindowIds.trayWidget) }.filterNotNullMaybe().collect {
      fus.logger.log(Fus.Counters.WindowManagement.windowShownEvent,
                     KnownWindowIds.trayWidget.name)
    }
  }

  private suspend fun reportMainWindowSize() {
    // drop(1) skips the first size emitted. debounce then waits for 500 ms with no new size, so a
    // resize drag logs only its final size, and distinctUntilChanged drops a repeat of the last
    // size.
    query {
      WindowStateEntity.getOrNull(MainWindowManager.mainWindowId)?.size
    }.filterNotNullMaybe().asValuesFlow().drop(1)
      .debounce(500.milliseconds).distinctUntilChanged().collect { size ->
        reportMainWindowSize(size)
      }
  }

  private fun reportMainWindowSize(size: DpSize) {
    fus.logger.logVararg(Fus.States.UI.mainWindowState) {
      // Both dimensions are truncated to whole Dp before FusEnums picks a range bucket for them.
      this.width = FusEnums.MainWindowWidthRange.of(size.width.value.toInt())
      this.height = FusEnums.MainWindowHeightRange.of(size.height.value.toInt())
    }
  }

  private fun updateWindowState(state: WindowState) {
    fus.logger.log(when (state) {
                     WindowState.Shown -> Fus.Counters.Performance.windowActivated
                     WindowState.Hidden -> Fus.Counters.Performance.windowDeactivated
                     WindowState.Closed -> Fus.Counters.Performance.windowDisposed
                   })
  }
}
