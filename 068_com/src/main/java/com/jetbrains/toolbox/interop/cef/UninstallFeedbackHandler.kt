/*
 * Reacts to an uninstall-feedback request for a feed item by launching a coroutine in the UI
 * global state. That coroutine shows a snackbar naming the app and, only if the user confirms,
 * opens the feedback URL through OS integration.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.UninstallFeedback
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import kotlinx.coroutines.launch

class UninstallFeedbackHandler(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl
) : Function2<RemoteFeedItem, UninstallFeedback, Unit> {
    override fun invoke(item: RemoteFeedItem, uninstallFeedback: UninstallFeedback) {
        // Launching lets invoke return at once while the suspending snackbar call waits for an
        // answer.
        uiGlobalState.launch {
            val confirmed = this@UninstallFeedbackHandler.snackbarManager.showSnackbar(
                snackbarInfo = SnackbarInfo.uninstallFeedback(appName = item.name)
            )
            // The == true check treats both false and null as not confirmed, so no URL is opened
            // in either case.
            if (confirmed == true) {
                osIntegrationManager.openUrl(url = uninstallFeedback.url)
            }
        }
    }
}
