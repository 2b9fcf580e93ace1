/*
 * Records each provider's window lifecycle in persisted application state and uses that record to
 * reopen windows at startup. At construction it subscribes to each provider's descriptor flow.
 * Each descriptor change sets or clears a close time and attaches an AWT listener that stamps
 * minimize and deactivate times. restoreWindows later reads the stored map to choose windows, and
 * showWindow passes each choice to the provider registered under that name. Every write goes
 * through updateState.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

internal class WindowStateManager(
  private val applicationStateManager: ApplicationStateManager,
  providers: List<PersistableWindowProvider>,
  private val clock: Clock,
  private val lifecycleTracker: AppLifecycleTracker,
  private val coroutinesScope: CoroutineScope,
) {

  /**
   * Keyed by the window name string because the persisted map and showWindow use names; if two
   * providers share a name, only the last one is kept.
   */
  val providers = providers.associateBy { it.windowId.name }

  init {
    providers.forEach { collect(it.windowId, it.windowDescriptorState) }
  }

  fun restoreWindows() = coroutinesScope.launch {
    if (!lifecycleTracker.allowGeneralUi.value) {
      Logger.warn("Showing UI is not allowed. No windows will be restored.")
      return@launch
    }
    val windows = applicationStateManager.state.value.windows
    val openWindows = windows.filter { !it.value.isClosed }.toMutableMap()
    if (openWindows.isNotEmpty()) {
      Logger.debug("${openWindows.size} open window(s) found.")
      val allMinimized = openWindows.all { it.value.isMinimized }
      if (allMinimized) {
        Logger.debug("All open window(s) are minimized. Restoring the most recently minimized.")
        // A null minimizedAt ranks as DISTANT_PAST. For example, if A was minimized at 10:00 and B
        // at 10:05, B wins and is shown with minimizedAt cleared.
        openWindows.maxByOrNull { it.value.minimizedAt ?: Instant.DISTANT_PAST }?.let {
          openWindows[it.key] = it.value.copy(minimizedAt = null)
        }
      }
      openWindows.forEach { showWindow(it.key, it.value) }
      return@launch
    }
    Logger.debug("No open windows found. Selecting the most recently closed.")
    // Windows never closed rank as DISTANT_PAST. The tray line below is reached only when the
    // stored map is empty.
    windows.maxByOrNull { it.value.closedAt ?: Instant.DISTANT_PAST }?.let { showWindow(it.key, it.value.copy(minimizedAt = null)); return@launch }
    Logger.debug("No recently closed windows found. Showing the tray widget.")
    showWindow(TrayWidget.trayWidgetId.name, ApplicationState.WindowState())
  }

  private fun collect(id: WindowId, descriptorFlow: Flow<WindowDescriptor?>) {
    coroutinesScope.launch {
      // Leading nulls are skipped so a window not yet created is not stamped closed; only a null
      // after a real descriptor records closedAt.
      descriptorFlow
        .dropWhile { it == null }
        .collectLatest { descriptor ->
        updateState(id) { it.copy(closedAt = if (descriptor == null) clock.now() else null) }
        // Each non-null descriptor gets its own listener, which stamps iconify and deactivate
        // times and clears them on the opposite events.
        descriptor?.window?.addWindowListener(object : WindowAdapter() {
          override fun windowIconified(e: WindowEvent?) {
            updateState(id) { it.copy(minimizedAt = clock.now()) }
          }

          override fun windowDeiconified(e: WindowEvent?) {
            updateState(id) { it.copy(minimizedAt = null) }
          }

          override fun windowDeactivated(e: WindowEvent?) {
            updateState(id) { it.copy(deactivatedAt = clock.now()) }
          }

          override fun windowActivated(e: WindowEvent?) {
            updateState(id) { it.copy(deactivatedAt = null) }
          }
        })
      }
    }
  }

  private fun updateState(window: WindowId, transform: (ApplicationState.WindowState) -> ApplicationState.WindowState) {
    applicationStateManager.updateState { appState ->
      val oldState = appState.windows[window.name]
      val state = oldState ?: ApplicationState.WindowState()
      val newState = transform(state)
      // oldState is null for a missing entry, so a new entry is always stored, even if it equals
      // the default; an unchanged existing entry leaves appState as it was.
      if (oldState == newState) {
        appState
      } else {
        appState.copy(windows = appState.windows + (window.name to newState))
      }
    }
  }

  private fun showWindow(id: String, state: ApplicationState.WindowState) {
    Logger.debug("Showing '$id' in $state")
    coroutinesScope.launch {
      // An id with no registered provider is ignored without logging.
      providers[id]?.showWindow(state.isMinimized)
    }
  }

}
