/*
 * Chooses which window to bring up when the app's UI is requested, and starts observers on the
 * injected scope when constructed. restoreWindows first checks the lifecycle gate. It then prefers
 * already open windows, then saved restore entries, and finally falls back to the tray widget or
 * the main window. Showing a window means recording a show request inside a kernel change
 * transaction.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.tray.TrayIcon
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.services.TrayIconManager

import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.map
import fleet.kernel.rete.filter
import fleet.kernel.rete.tokensFlow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import org.tinylog.kotlin.Logger

class WindowStateManager(
  private val lifecycleTracker: AppLifecycleTracker,
  private val coroutinesScope: CoroutineScope,
  private val trayIconManager: TrayIconManager,
  private val settingsManager: SettingsManager,
  private val trayIconInitializationTimeout: Duration = 1.seconds,
) {

  init {
    coroutinesScope.launch {
      observeInitialState()
    }

    coroutinesScope.launch {
      // Reacts only to entities whose id is the main window, feeding their tokens to
      // windowCollector.
      WindowEntity.each()
        .map { windowEntity -> windowEntity.id }
        .filter { it == WindowId.mainWindow }
        .tokensFlow()
        .collect(windowCollector)
    }
  }

  fun restoreWindows(): Job = coroutinesScope.launch {
    if (!lifecycleTracker.allowGeneralUi.value) {
      Logger.warn("Showing UI is not allowed. No windows will be restored.")
      return@launch
    }

    // Keyed by id, so if two entities share an id, only the last one is kept.
    val openWindows = WindowEntity.all().associateBy { it.id }

    if (openWindows.isNotEmpty()) {
      Logger.debug("${openWindows.size} open window(s) found.")
      val allMinimized = openWindows.values.all { it.isMinimized }

      if (allMinimized) {
        Logger.debug("All open window(s) are minimized. Restoring the most recently minimized.")
        // The window with the greatest minimizedAt wins; the result is non-null here because the
        // map is non-empty.
        val recentlyMinimizedWindow = openWindows.entries.maxByOrNull { (_, state) -> state.state.minimizedAt }
        if (recentlyMinimizedWindow != null) {
          recentlyMinimizedWindow.value.showAndFocus()
          return@launch
        }
      }

      // The first call cannot throw, because reaching this line means allMinimized was false, so
      // at least one window is not minimized.
      val state = openWindows.values.first { !it.isMinimized }
      state.showAndFocus()
      return@launch
    }

    Logger.debug("No open windows found. Looiking for any RestoreWindowEntity.")
    val restoreWindows = RestoreWindowEntity.all()

    if (restoreWindows.isNotEmpty()) {
      Logger.debug("${restoreWindows.size} window(s) to restore found.")
      restoreWindows.forEach { restoreWindow ->
        restoreWindow.useEntity {
          restoreWindowEntity()
        }
      }

      return@launch
    }

    Logger.debug("No RestoreWindowEntity items found. Showing the tray widget.")
    // The tray check runs only when multiWindowMode is on; otherwise the tray widget is shown
    // without waiting.
    if (isWideModeEnabled()) {
      if (!awaitIsTrayIconInitialized()) {
        showWindow(WindowId.mainWindow)
        Logger.debug("Tray initialization failed. Showing the main window")
        return@launch
      }
    }

    showWindow(TrayWidget.trayWidgetId)
    Logger.debug("Showing the tray widget")
  }

  suspend fun showWindow(id: WindowId) {
    Logger.debug("Showing '$id'")

    change {
      WindowShowRequestEntity.requestShow(id)
    }
  }

  private suspend fun awaitIsTrayIconInitialized(): Boolean {
    // Gives false when the timeout expires (1 second by default) or when the flow ends before
    // reporting INITIALIZED.
    return withTimeoutOrNull(trayIconInitializationTimeout) {
      trayIconManager.isInitialized().firstOrNull { it == TrayIcon.State.INITIALIZED } != null
    } ?: false
  }

  private fun isWideModeEnabled(): Boolean {
    return settingsManager.settings.value.internal.multiWindowMode
  }
}
