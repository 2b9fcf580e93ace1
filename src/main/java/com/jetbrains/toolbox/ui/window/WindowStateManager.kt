/*
 * Tracks per-window timestamps in the shared entity store and decides which window to bring
 * forward when the app asks for its windows back. Building the manager starts two long-lived
 * coroutines in the given scope. One records minimize, focus-loss and close times on each window's
 * state. The other passes the main window's presence to RestorableWindowCollector. restoreWindows
 * uses those records: it prefers open windows, then RestoreWindowEntity records, then the tray
 * widget or the main window, and every show goes through showWindow.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.kernel.useEntity
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import fleet.kernel.rete.tokensFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class WindowStateManager(
    private val lifecycleTracker: AppLifecycleTracker,
    private val coroutinesScope: CoroutineScope,
    private val trayIconManager: TrayIconManager,
) {
    init {
        coroutinesScope.launch {
            // launchOnEach runs this block in its own coroutine for each WindowEntity, so each
            // window gets separate collectors and its own finally block.
            each(WindowEntity).launchOnEach { window ->
                val state = window.state
                // state and clock are read once up front, so the finally block can stamp the close
                // time without reading the window again.
                val clock = WallClockEntity.single().clock

                try {
                    // coroutineScope waits for both child collectors, so the finally block runs
                    // only after both have stopped.
                    coroutineScope {
                        launch {
                            collect(query { window.isMinimized }) {
                                // Only the switch to minimized is stamped. Un-minimizing keeps the
                                // old minimizedAt, which restoreWindows later compares to find the
                                // most recent.
                                if (it) {
                                    change { state.setMinimizedTime(clock.now()) }
                                }
                            }
                        }

                        launch {
                            collect(query { window.isFocused }) {
                                if (!it) {
                                    change { state.setDeactivatedTime(clock.now()) }
                                }
                            }
                        }
                    }
                } finally {
                    // NonCancellable lets the close-time change still be submitted when this
                    // coroutine ends by cancellation.
                    withContext(NonCancellable) {
                        transactor().changeAsync {
                            state.setClosedTime(clock.now())
                        }
                    }
                }
            }
        }

        // tokensFlow emits an added token when an entity with the main window id appears and a
        // removed token when it goes away.
        coroutinesScope.launch {
            // We only restore the main window.
            each(WindowEntity)
                .map { it.id }
                .filter { it == MainWindowManager.mainWindowId }
                .tokensFlow()
                .collect(RestorableWindowCollector)
        }
    }

    /**
     * Brings an open window to the foreground, or shows the windows recorded as RestoreWindowEntity.
     * Falls back to the tray widget when there is nothing to restore.
     */
    fun restoreWindows() = coroutinesScope.launch {
        // When UI is not allowed, the launched job ends without showing anything.
        if (!lifecycleTracker.allowGeneralUi.value) {
            Logger.warn("Showing UI is not allowed. No windows will be restored.")
            return@launch
        }

        // Check if there are existing windows.
        val openWindows = WindowEntity.all().associateBy { it.id }
        if (openWindows.isNotEmpty()) {
            Logger.debug("${openWindows.size} open window(s) found.")
            // For example, with windows minimized at times 10 and 20, the one at 20 is shown. On a
            // non-empty map maxByOrNull always yields an entry, so this branch always returns.
            if (openWindows.values.all { it.isMinimized }) {
                // Bring the most recently minimized window to the foreground.
                Logger.debug("All open window(s) are minimized. Restoring the most recently minimized.")
                openWindows.entries
                    .maxByOrNull { it.value.state.minimizedAt }
                    ?.let {
                        it.value.showAndFocus()
                        return@launch
                    }
            }
            // Bring the first non-minimized window to the foreground.
            openWindows.entries
                .first { !it.value.isMinimized }
                .value
                .showAndFocus()
            return@launch
        }

        // Restore the windows.
        Logger.debug("No open windows found. Looiking for any RestoreWindowEntity.")
        // This is reached only when no WindowEntity exists at all. Each restore record gets its
        // own show request.
        val restoreWindows = RestoreWindowEntity.all()
        if (restoreWindows.isNotEmpty()) {
            Logger.debug("${restoreWindows.size} window(s) to restore found.")
            restoreWindows.forEach { entity ->
                useEntity(entity) { restoreWindow ->
                    showWindow(restoreWindow.id)
                }
            }
        } else if (withTimeoutOrNull(1.seconds) { trayIconManager.visible.first { it } } == null) {
            // The tray widget opens from the tray icon: with no icon within a second, the main
            // window is shown instead.
            Logger.debug("Tray initialization failed. Showing the main window")
            showWindow(MainWindowManager.mainWindowId)
        } else {
            Logger.debug("No RestoreWindowEntity items found. Showing the tray widget.")
            showWindow(KnownWindowIds.trayWidget)
        }
    }

    /**
     * Only writes a WindowShowRequestEntity inside a change. Nothing here opens a window directly.
     */
    suspend fun showWindow(id: WindowId) {
        Logger.debug("Showing '$id'")
        change {
            WindowShowRequestEntity.requestShow(id = id)
        }
    }
}
