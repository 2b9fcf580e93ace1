/*
 * Records in the shared application state when each provider's window was closed, minimized or
 * deactivated, and later uses that saved state to decide which windows to show. Construction
 * starts one coroutine per provider that follows its descriptor flow. Each emitted descriptor
 * stamps or clears closedAt and attaches AWT listeners that stamp or clear the minimize and
 * deactivation times. All writes go through updateState, keyed by the window id name.
 * restoreWindows reads the saved map once and asks the matching providers to show windows, falling
 * back to the tray widget.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

class WindowStateManager(
    private val applicationStateManager: ApplicationStateManager,
    providers: List<PersistableWindowProvider>,
    private val clock: Clock,
    private val lifecycleTracker: AppLifecycleTracker,
    private val coroutinesScope: CoroutineScope
) {

    /**
     * Keyed by the same id name as the saved windows map, so showWindow can look providers up by a
     * saved key; with duplicate names associateBy keeps the last provider.
     */
    private val providers = providers.associateBy { it.id.name }

    init {
        providers.forEach {
            collect(it.id, it.windowDescriptorState)
        }
    }

    private fun collect(id: WindowID, descriptorFlow: Flow<WindowDescriptor?>) {
        coroutinesScope.launch {
            // Leading nulls are dropped, so a window not yet opened is not stamped as closed. For
            // emissions null, null, D, null: the two nulls are skipped, D clears closedAt and the
            // final null stamps closedAt.
            descriptorFlow.dropWhile { it == null }.collectLatest { descriptor ->

                updateState(id) { state ->
                    state.copy(
                        closedAt = if (descriptor == null) {
                            clock.now()
                        } else {
                            null
                        }
                    )
                }

                // Each listener pair stamps the current time on one event and clears it on the
                // opposite event.
                descriptor?.window?.addWindowListener(object : WindowAdapter() {

                    override fun windowIconified(e: WindowEvent) {
                        updateState(id) { state ->
                            state.copy(minimizedAt = clock.now())
                        }
                    }

                    override fun windowDeiconified(e: WindowEvent) {
                        updateState(id) { state ->
                            state.copy(minimizedAt = null)
                        }
                    }

                    override fun windowDeactivated(e: WindowEvent) {
                        updateState(id) { state ->
                            state.copy(deactivatedAt = clock.now())
                        }
                    }

                    override fun windowActivated(e: WindowEvent) {
                        updateState(id) { state ->
                            state.copy(deactivatedAt = null)
                        }
                    }
                })
            }
        }
    }

    private fun updateState(
        window: WindowID,
        transform: (ApplicationState.WindowState) -> ApplicationState.WindowState
    ) {
        applicationStateManager.updateState { appState ->
            val oldState = appState.windows[window.name]
            // A window with no saved entry starts from a default WindowState.
            val state: ApplicationState.WindowState = oldState ?: ApplicationState.WindowState()
            val newState = transform(state)
            // When the transform changes nothing, such as clearing a minimizedAt that is already
            // null, the same appState instance is returned instead of a copied map.
            if (oldState == newState) {
                appState
            } else {
                appState.copy(windows = appState.windows + (window.name to newState))
            }
        }
    }

    /**
     * Restores the windows according to their saved state.
     */
    fun restoreWindows(): Job {
        return coroutinesScope.launch {

            // Checked before any state is read, so nothing is shown while general UI is
            // disallowed.
            if (!lifecycleTracker.allowGeneralUi.value) {
                Logger.warn("Showing UI is not allowed. No windows will be restored.")
                return@launch
            }

            val windows = applicationStateManager.state.value.windows
            val openWindows = windows.filterValues { !it.isClosed }.toMutableMap()
            if (openWindows.isNotEmpty()) {
                Logger.debug("${openWindows.size} open window(s) found.")
                // If every open window is minimized, the most recently minimized one is shown
                // unminimized. For example, A minimized at t=1 and B at t=5 means B is shown
                // normally and A stays minimized. A null minimizedAt ranks as the distant past.
                val allMinimized = openWindows.values.all { it.isMinimized }
                if (allMinimized) {
                    Logger.debug("All open window(s) are minimized. Restoring the most recently minimized.")
                    val recentlyMinimizedWindow =
                        openWindows.entries.maxByOrNull { it.value.minimizedAt ?: Instant.DISTANT_PAST }
                    if (recentlyMinimizedWindow != null) {
                        // Changes only the local copy; the saved state keeps its minimizedAt.
                        openWindows[recentlyMinimizedWindow.key] = recentlyMinimizedWindow.value.copy(minimizedAt = null)
                    }
                }
                // Restore all open windows.
                for ((id, state) in openWindows) {
                    showWindow(id, state)
                }
                return@launch
            }

            // Otherwise select the most recently closed window to open.
            Logger.debug("No open windows found. Selecting the most recently closed.")
            // Every entry here is closed; a null closedAt ranks lowest. An empty map yields null
            // and falls through to the tray widget.
            val mostRecentWindow = windows.entries.maxByOrNull { it.value.closedAt ?: Instant.DISTANT_PAST }
            if (mostRecentWindow != null) {
                showWindow(mostRecentWindow.key, mostRecentWindow.value.copy(minimizedAt = null))
                return@launch
            }

            // If no windows were opened, show the tray widget.
            Logger.debug("No recently closed windows found. Showing the tray widget.")
            showWindow(TrayWidgetID.name, ApplicationState.WindowState())
        }
    }

    private fun showWindow(id: String, state: ApplicationState.WindowState) {
        Logger.debug("Showing '$id' in $state")
        // Only the minimized flag is passed on, and ids with no matching provider are ignored.
        providers[id]?.showWindow(state.isMinimized)
    }
}
