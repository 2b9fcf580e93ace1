/*
 * Exposes the installed tools as a state flow and offers one-call actions: showing popups, test
 * windows and dialogs, asking an IDE to exit, signing out of or expiring the active enterprise
 * account, resetting onboarding, and queueing work on the Primordial dispatcher. Most actions
 * launch a coroutine in the supplied scope and return at once, so the caller never waits for the
 * window, request or logout. Only resetOnboarding and ideServicesExpireSession run synchronously
 * on the caller's thread.
 */
package com.jetbrains.toolbox.viewmodel

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.IdeConnection
import com.intellij.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.threading.Primordial
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class KitchenSinkViewModel(
    private val storageManager: StorageManager,
    private val popupWindows: PopupWindows,
    private val testWindows: TestWindowsProvider,
    val discoveryService: DiscoveryService,
    private val clientProvider: StationServicesClientProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    val scope: CoroutineScope,
    toolManager: ToolViewManager,
    val dialogManager: DialogManager,
) {
    /**
     * Derived through mapState from the tool manager's installed state, so it follows every change
     * to that state and exposes only its tools list.
     */
    val installedTools: StateFlow<List<InstalledToolViewState>> =
        toolManager.toolsList().installed.mapState { it.tools }

    /**
     * Swaps in Onboarding.empty through copy, so all other stored settings keep their values.
     */
    fun resetOnboarding() = storageManager.storage.update { it.copy(onboarding = Onboarding.empty) }

    fun showBasicPopup() {
        scope.launch { popupWindows.showDummyPopup() }
    }

    fun showTestWindow() {
        scope.launch { testWindows.showTestWindow() }
    }

    fun showTestDialog() {
        scope.launch { testWindows.showTestDialog() }
    }

    fun showIdeProjectPopup(channelId: String) {
        scope.launch { popupWindows.showProjectPopup(channelId) }
    }

    fun servicesIdeShutdown(connection: IdeConnection) {
        // The client is looked up for this specific connection on each call; no exception is
        // caught here, so a failed request ends in the scope's coroutine.
        scope.launch { clientProvider.clientFor(connection).request(IdeExitService, IdeExitRequest(true, false, false)) }
    }

    fun ideServicesSignOut() {
        scope.launch {
            // With no active account the coroutine ends quietly and logout is never called.
            val account = enterpriseAccountProvider.activeAccount.value ?: return@launch
            try {
                enterpriseAccountProvider.logout(account.id)
            } catch (t: Exception) {
                // If the coroutine was cancelled, this rethrows, so a cancellation is not logged
                // as a sign-out failure.
                currentCoroutineContext().ensureActive()
                Logger.error(t, "Cannot sign out from IDE Services organization")
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike the launched actions above.
     */
    fun ideServicesExpireSession() = enterpriseAccountProvider.expireActiveSession()

    fun queueOnMainThread(block: Runnable) {
        // Runs the block on the Primordial dispatcher rather than on the caller's
        // thread; the call returns before the block has run.
        scope.launch(Dispatchers.Primordial) { block.run() }
    }
}
